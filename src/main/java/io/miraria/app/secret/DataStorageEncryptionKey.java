package io.miraria.app.secret;

import javax.crypto.SecretKey;

/**
 * The key of a vault user or role: derived from its secret with the salt of the vault key.
 */
public final class DataStorageEncryptionKey {

    private DataStorageEncryptionKey() {}

    public static SecretKey getEncryptedKey(char[] secret, byte[] salt) {
        return EncryptionKey.getEncryptedKey(secret, salt);
    }
}
