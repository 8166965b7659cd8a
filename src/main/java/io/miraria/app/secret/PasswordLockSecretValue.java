package io.miraria.app.secret;

import io.miraria.app.util.AesSecretValue;
import io.miraria.core.SecretValue;

import javax.crypto.SecretKey;

/**
 * A secret encrypted with the key that a subclass names, for example the key derived from a user's password.
 */
public abstract class PasswordLockSecretValue implements SecretValue {

    private final char[] secret;
    private String encryptedValue;

    protected PasswordLockSecretValue(char[] secret) {
        this.secret = secret.clone();
    }

    protected abstract SecretKey getSecretKey();

    public synchronized String getEncryptedValue() {
        if (encryptedValue == null) {
            encryptedValue = AesSecretValue.encrypt(secret, getSecretKey()).getEncryptedValue();
        }
        return encryptedValue;
    }

    @Override
    public char[] getSecret() {
        return AesSecretValue.of(getEncryptedValue(), getSecretKey()).getSecret();
    }

    @Override
    public String toString() {
        return "<secret>";
    }
}
