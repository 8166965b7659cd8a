/*
 * Holds a secret only as AES-GCM ciphertext and decrypts it on demand with the key it was created
 * with. encrypt turns the characters into UTF-8, encrypts them under a fresh random 12-byte IV and
 * stores IV and ciphertext together as one Base64 string; decrypt splits that string again and
 * verifies the 128-bit tag. Equality and hashing use only the stored string, so two encryptions of
 * the same secret are not equal.
 */
package io.miraria.app.util;

import io.miraria.core.SecretValue;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(of = "encryptedValue")
public final class AesSecretValue implements SecretValue {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Base64 of the IV followed by ciphertext and tag: a 5-byte secret gives 12 + 5 + 16 = 33
     * bytes, which is 44 Base64 characters.
     */
    private final String encryptedValue;

    /**
     * Left out of JSON output and of Java serialization, so the key is never written together with
     * the ciphertext.
     */
    @JsonIgnore
    private final transient SecretKey key;

    private AesSecretValue(String encryptedValue, SecretKey key) {
        this.encryptedValue = encryptedValue;
        this.key = key;
    }

    /**
     * Wraps existing ciphertext without checking it; a wrong key or a bad format only shows up in
     * getSecret or canDecrypt.
     */
    public static AesSecretValue of(String encryptedValue, SecretKey key) {
        return new AesSecretValue(encryptedValue, key);
    }

    public static AesSecretValue encrypt(char[] secret, SecretKey key) {
        var buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(secret));
        var plain = new byte[buffer.remaining()];
        buffer.get(plain);
        try {
            var iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            var cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            var encrypted = cipher.doFinal(plain);
            var combined = ByteBuffer.allocate(iv.length + encrypted.length)
                    .put(iv)
                    .put(encrypted)
                    .array();
            return new AesSecretValue(Base64.getEncoder().encodeToString(combined), key);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt secret", e);
        } finally {
            // The plaintext bytes are zeroed whether encryption succeeded or failed; the caller's
            // char array is left as it is.
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Tries a full decryption with the other key, so false covers both a failed tag check and
     * ciphertext shorter than the IV; the decrypted characters are discarded.
     */
    public boolean canDecrypt(SecretKey other) {
        try {
            decrypt(other);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public char[] getSecret() {
        if (key == null) {
            throw new IllegalStateException("No key is available to decrypt the secret");
        }
        return decrypt(key);
    }

    private char[] decrypt(SecretKey k) {
        var combined = Base64.getDecoder().decode(encryptedValue);
        // Anything shorter than the IV is rejected before the cipher runs.
        if (combined.length < IV_LENGTH) {
            throw new IllegalStateException("Encrypted secret is too short");
        }

        try {
            var cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 12 bytes are the IV and the rest is ciphertext with tag; a wrong key or
            // altered data fails the tag check in doFinal and surfaces as an
            // IllegalStateException.
            cipher.init(
                    Cipher.DECRYPT_MODE, k, new GCMParameterSpec(TAG_LENGTH_BITS, combined, 0, IV_LENGTH));
            var plain = cipher.doFinal(combined, IV_LENGTH, combined.length - IV_LENGTH);
            var chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
            // The decrypted bytes are zeroed once decoded; the returned array belongs to the
            // caller.
            Arrays.fill(plain, (byte) 0);
            var result = new char[chars.remaining()];
            chars.get(result);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to decrypt secret", e);
        }
    }

    @Override
    public String toString() {
        return "<encrypted secret>";
    }
}
