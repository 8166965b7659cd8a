/*
 * Defines how a user's vault encryption key is obtained. Jackson serializes it with a "type" name
 * property, and the one subtype is password-based. ofPassword derives a key from the secret
 * combined with the shared vault key and encrypts a fixed known string with it. unlock and
 * unlockLegacy derive a key again and accept it only if decoding the stored token gives back that
 * string. The key sits in a JSON-ignored field, so after deserialization it stays unset until an
 * unlock succeeds.
 */
package io.miraria.ext.proc.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.secret.EncryptionKey;
import io.miraria.app.secret.EncryptionToken;
import io.miraria.app.secret.PasswordLockSecretValue;
import io.miraria.app.storage.DataStorage;
import io.miraria.core.InPlaceSecretValue;

import javax.crypto.SecretKey;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.extern.jackson.Jacksonized;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = UserAuthMethod.Password.class),
})
public interface UserAuthMethod {

    SecretKey getEncryptionKey();

    @Value
    @Builder
    @Jacksonized
    @JsonTypeName("password")
    class Password implements UserAuthMethod {

        /**
         * Only this token is persisted, and it holds the known string encrypted under the derived
         * key.
         */
        private final EncryptionToken encryptedToken;
        @NonFinal
        @JsonIgnore
        private SecretKey encryptionKey;

        /**
         * Requires DataStorage to already hold a vault key, because the derivation mixes that key
         * with the secret. A wrong secret gives a key whose decoded token does not match, so this
         * returns false and leaves encryptionKey unchanged.
         */
        public boolean unlock(InPlaceSecretValue secret) {
            var shared = DataStorage.get().getVaultKey();

            var encryptedKey = EncryptionKey.getEncryptedKey(secret.getSecret(), shared.getEncoded());
            var plain = encryptedToken.decode(encryptedKey);
            if (!plain.equals("miraria")) {
                return false;
            }

            encryptionKey = encryptedKey;
            return true;
        }

        /**
         * Derives the key from the secret alone, without the vault key, for tokens made by the
         * older derivation.
         */
        public boolean unlockLegacy(InPlaceSecretValue secret) {
            var encryptedKey = EncryptionKey.getLegacyEncryptedKey(secret.getSecret());
            var plain = encryptedToken.decode(encryptedKey);
            if (!plain.equals("miraria")) {
                return false;
            }

            encryptionKey = encryptedKey;
            return true;
        }

        public static Password ofPassword(InPlaceSecretValue secret) {
            var shared = DataStorage.get().getVaultKey();

            var encryptedKey =
                    EncryptionKey.getEncryptedKey(secret.getSecret(), shared.getEncoded());
            // The token encrypts a known value so that unlocking can verify the derived key
            var token = new PasswordLockSecretValue("miraria".toCharArray()) {

                @Override
                protected SecretKey getSecretKey() {
                    return encryptedKey;
                }
            };

            // The builder also sets the key, so a freshly created instance can return its
            // encryption key without an unlock.
            return Password.builder()
                    .encryptedToken(EncryptionToken.builder()
                            .token(token.getEncryptedValue())
                            .build())
                    .encryptionKey(
                            encryptedKey)
                    .build();
        }
    }
}
