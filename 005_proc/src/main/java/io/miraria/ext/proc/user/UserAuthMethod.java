/*
 * Defines how a vault user's encryption key is obtained, with password as the only JSON subtype,
 * chosen by the "type" property.
 */
package io.miraria.ext.proc.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.storage.DataStorage;
import io.miraria.app.util.EncryptionKey;
import io.miraria.app.util.EncryptionToken;
import io.miraria.app.util.PasswordLockSecretValue;
import io.miraria.core.InPlaceSecretValue;

import javax.crypto.SecretKey;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.extern.jackson.Jacksonized;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(value = {@JsonSubTypes.Type(value = UserAuthMethod.Password.class)})
public interface UserAuthMethod {

    SecretKey getEncryptionKey();

    @Value
    @Jacksonized
    @Builder
    @JsonTypeName("password")
    class Password implements UserAuthMethod {

        /**
         * Holds a fixed marker encrypted with the derived key; decoding it back to that marker
         * shows the key is correct.
         */
        EncryptionToken encryptedToken;

        /**
         * Excluded from JSON, so after loading it stays null until an unlock succeeds; it is
         * non-final so unlock can set it.
         */
        @NonFinal
        @JsonIgnore
        SecretKey encryptionKey;

        /**
         * Derives the key from the password together with the vault key, encrypts the marker with
         * it, and keeps the key in memory for the current session.
         */
        public static Password ofPassword(InPlaceSecretValue password) {
            var mainEncryptionPassphrase = DataStorage.get().getVaultKey();
            var encryptionKey = EncryptionKey.getEncryptedKey(password.getSecret(), mainEncryptionPassphrase.getEncoded());
            var passwordSv = new PasswordLockSecretValue( "miraria".toCharArray()) {
                @Override
                protected SecretKey getSecretKey() {
                    return encryptionKey;
                }
            };

            var t = EncryptionToken.builder().token(passwordSv.getEncryptedValue());
            return builder().encryptedToken(t.build()).encryptionKey(encryptionKey).build();
        }

        /**
         * Re-derives the key the same way as ofPassword; the key is stored only on a match, so a
         * wrong password leaves the state unchanged.
         */
        public boolean unlock(InPlaceSecretValue password) {
            var mainEncryptionPassphrase = DataStorage.get().getVaultKey();
            var encryptionKey = EncryptionKey.getEncryptedKey(password.getSecret(), mainEncryptionPassphrase.getEncoded());
            var success = encryptedToken.decode(encryptionKey).equals("miraria");
            if (!success) {
                return false;
            }

            this.encryptionKey = encryptionKey;
            return true;
        }

        /**
         * Derives the key from the password alone, without the vault key, and checks it against
         * the same marker.
         */
        public boolean unlockLegacy(InPlaceSecretValue password) {
            var encryptionKey = EncryptionKey.getLegacyEncryptedKey(password.getSecret());
            var success = encryptedToken.decode(encryptionKey).equals("miraria");
            if (!success) {
                return false;
            }

            this.encryptionKey = encryptionKey;
            return true;
        }
    }
}
