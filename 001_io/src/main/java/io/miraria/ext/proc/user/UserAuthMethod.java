/*
 * Defines how a user's encryption key is obtained, with one password-based variant serialized
 * under the type name password. Setup derives a key from the password and the vault key and stores
 * an encrypted marker token. Unlocking derives the key again and accepts it only if the token
 * decrypts to that marker, after which getEncryptionKey returns it. The key itself is left out of
 * JSON, so a deserialized instance has no key until an unlock call succeeds.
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

@JsonSubTypes({@JsonSubTypes.Type(UserAuthMethod.PasswordAuthMethod.class)})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public interface UserAuthMethod {

    SecretKey getEncryptionKey();

    @Value
    @Jacksonized
    @Builder
    @JsonTypeName("password")
    public static final class PasswordAuthMethod implements UserAuthMethod {

        public static PasswordAuthMethod ofPassword(InPlaceSecretValue secret) {
            var vaultKey = DataStorage.get().getVaultKey();
            // The key comes from both the password and the encoded vault key, and unlock repeats
            // the same derivation.
            var encryptionKey = EncryptionKey.getEncryptedKey(secret.getSecret(), vaultKey.getEncoded());
            // Encrypt a fixed marker so that a later unlock can verify the derived key
            var lock = new PasswordLockSecretValue("miraria".toCharArray()) {
                @Override
                protected SecretKey getSecretKey() {
                    return encryptionKey;
                }
            };

            // Only the encrypted marker becomes the token. The password itself is not kept in this
            // object.
            var token = EncryptionToken.builder()
                    .token(lock.getEncryptedValue())
                    .build();
            return UserAuthMethod.PasswordAuthMethod.builder()
                    .encryptedToken(token)
                    .encryptionKey(encryptionKey)
                    .build();
        }

        EncryptionToken encryptedToken;
        @NonFinal
        @JsonIgnore
        SecretKey encryptionKey;

        public boolean unlock(InPlaceSecretValue secret) {
            var vaultKey = DataStorage.get().getVaultKey();
            var encryptionKey = EncryptionKey.getEncryptedKey(secret.getSecret(), vaultKey.getEncoded());
            var plain = encryptedToken.decode(encryptionKey);
            var correct = plain.equals("miraria");
            if (!correct) {
                return false;
            }

            // The key is stored only after the marker check passes, so a wrong password leaves any
            // earlier key in place.
            this.encryptionKey = encryptionKey;
            return true;
        }

        /**
         * Same check as unlock, but with the older derivation, which takes only the password and
         * not the vault key.
         */
        public boolean unlockLegacy(InPlaceSecretValue secret) {
            var encryptionKey = EncryptionKey.getLegacyEncryptedKey(secret.getSecret());
            var plain = encryptedToken.decode(encryptionKey);
            var correct = plain.equals("miraria");
            if (!correct) {
                return false;
            }

            this.encryptionKey = encryptionKey;
            return true;
        }

        @Override
        public String toString() {
            // Names the type Password in its text rather than PasswordAuthMethod.
            return "UserAuthMethod.Password(encryptedToken=" + getEncryptedToken() + ", encryptionKey="
                    + getEncryptionKey() + ")";
        }

        /**
         * Declaring this class lets Lombok fill in the builder's other members while keeping this
         * custom toString.
         */
        public static class PasswordAuthMethodBuilder {

            @Override
            public String toString() {
                return "UserAuthMethod.Password.PasswordBuilder(encryptedToken=" + encryptedToken + ", encryptionKey="
                        + encryptionKey + ")";
            }
        }
    }
}
