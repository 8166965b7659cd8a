/*
 * Hands out a secret's characters on request, and by default derives its UTF-8 bytes and its
 * in-place Base64 form from getSecret.
 */
package io.miraria.core;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A secret whose plain characters are only handed out on request.
 */
public interface SecretValue {

    @JsonIgnore
    char[] getSecret();

    @JsonIgnore
    default String getSecretValue() {
        // The returned String cannot be wiped afterwards, unlike the char array.
        return new String(getSecret());
    }

    @JsonIgnore
    default byte[] getSecretRaw() {
        var buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(getSecret()));
        var bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        // The encoder's backing array still holds a copy of the bytes, so it is zeroed once they
        // have been copied out.
        if (buffer.hasArray()) {
            Arrays.fill(buffer.array(), (byte) 0);
        }
        return bytes;
    }

    default InPlaceSecretValue inPlace() {
        return InPlaceSecretValue.of(getSecret());
    }
}
