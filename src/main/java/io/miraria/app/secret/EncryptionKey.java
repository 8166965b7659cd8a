package io.miraria.app.secret;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives the AES keys of users and roles from their secrets with PBKDF2.
 */
public final class EncryptionKey {

    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 65536;
    private static final int KEY_LENGTH = 256;
    private static final byte[] LEGACY_SALT = "miraria-legacy-lock".getBytes(StandardCharsets.UTF_8);

    private EncryptionKey() {}

    public static SecretKey getEncryptedKey(char[] secret, byte[] salt) {
        try {
            var factory = SecretKeyFactory.getInstance(ALGORITHM);
            var spec = new PBEKeySpec(secret, salt, ITERATIONS, KEY_LENGTH);
            try {
                return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
            } finally {
                spec.clearPassword();
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to derive encryption key", e);
        }
    }

    /**
     * The key of the lock password that older versions kept in the preferences, derived with a fixed salt.
     */
    public static SecretKey getLegacyEncryptedKey(char[] secret) {
        return getEncryptedKey(secret, LEGACY_SALT);
    }
}
