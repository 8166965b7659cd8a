package io.miraria.core;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A secret that is kept together with its owner, for example inside a stored connection. The
 * characters are held Base64 encoded, so that they do not stand in plain text in memory dumps or
 * written files at first sight. This is an encoding, not an encryption.
 */
@Value
@Builder
@Jacksonized
public class InPlaceSecretValue implements SecretValue {

    String encryptedValue;

    public static InPlaceSecretValue of(String secret) {
        return of(secret.toCharArray());
    }

    public static InPlaceSecretValue of(char[] secret) {
        var buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(secret));
        var bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        if (buffer.hasArray()) {
            Arrays.fill(buffer.array(), (byte) 0);
        }
        try {
            return of(bytes);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    public static InPlaceSecretValue of(byte[] secret) {
        return builder()
                .encryptedValue(Base64.getEncoder().encodeToString(secret))
                .build();
    }

    @Override
    public char[] getSecret() {
        var bytes = getSecretRaw();
        var buffer = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
        Arrays.fill(bytes, (byte) 0);
        var chars = new char[buffer.remaining()];
        buffer.get(chars);
        if (buffer.hasArray()) {
            Arrays.fill(buffer.array(), '\0');
        }
        return chars;
    }

    @Override
    public byte[] getSecretRaw() {
        if (encryptedValue == null || encryptedValue.isEmpty()) {
            return new byte[0];
        }

        return Base64.getDecoder().decode(encryptedValue.strip());
    }

    @Override
    public InPlaceSecretValue inPlace() {
        return this;
    }

    @Override
    public String toString() {
        return "<secret>";
    }
}
