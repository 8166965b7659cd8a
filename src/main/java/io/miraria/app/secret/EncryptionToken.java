package io.miraria.app.secret;

import io.miraria.app.util.AesSecretValue;

import javax.crypto.SecretKey;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A known text encrypted with a key, which tells whether a key derived from a typed secret is the right one.
 */
@Value
@Builder
@Jacksonized
public class EncryptionToken {

    public static final String MARKER = "miraria";

    private static EncryptionToken userToken;

    String token;

    public static EncryptionToken of(SecretKey key) {
        return builder()
                .token(AesSecretValue.encrypt(MARKER.toCharArray(), key).getEncryptedValue())
                .build();
    }

    public static synchronized EncryptionToken getUserToken(SecretKey key) {
        if (userToken == null || !userToken.isUnlockedBy(key)) {
            userToken = of(key);
        }
        return userToken;
    }

    public static synchronized void invalidateUserToken() {
        userToken = null;
    }

    /**
     * The text the token holds, or an empty text when the key does not open it.
     */
    public String decode(SecretKey key) {
        if (token == null || key == null) {
            return "";
        }

        var value = AesSecretValue.of(token, key);
        if (!value.canDecrypt(key)) {
            return "";
        }
        return new String(value.getSecret());
    }

    public boolean isUnlockedBy(SecretKey key) {
        return MARKER.equals(decode(key));
    }

    @Override
    public String toString() {
        return "<token>";
    }
}
