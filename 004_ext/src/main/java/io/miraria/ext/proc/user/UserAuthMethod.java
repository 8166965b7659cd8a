/*
 * Models how a vault user proves their identity and obtains the secret key for vault data. Jackson
 * serializes each method under a "type" property, and Password is the only registered subtype. A
 * Password persists just an encrypted token. Its derived key is excluded from JSON and is set only
 * at creation or after a successful unlock. The token holds a fixed known value encrypted with the
 * derived key, so decoding it back to that value confirms that the entered password produced the
 * right key.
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
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type"
)
@JsonSubTypes({
        @JsonSubTypes.Type(UserAuthMethod.Password.class)
})
public interface UserAuthMethod {

    SecretKey getEncryptionKey();

    @EqualsAndHashCode
    @Getter
    @JsonTypeName("password")
    @ToString
    @Builder
    @Jacksonized
    final class Password implements UserAuthMethod {

        private final EncryptionToken encryptedToken;

        @JsonIgnore
        private SecretKey encryptionKey;

        public static Password ofPassword(InPlaceSecretValue secret) {
            var pass = secret.getSecret();
            var key = DataStorage.get().getVaultKey();
            // Derives the key from both the entered password and the encoded vault key; unlock
            // repeats exactly this derivation to check a password.
            var k = EncryptionKey.getEncryptedKey(pass, key.getEncoded());
            // Known plaintext that is checked when the token is decoded on unlock
            var v = new PasswordLockSecretValue("miraria".toCharArray()) {

                @Override
                protected SecretKey getSecretKey() {
                    return k;
                }
            };
            var t = EncryptionToken.builder().token(v.getEncryptedValue()).build();
            return Password.builder().encryptedToken(t).encryptionKey(k).build();
        }

        public boolean unlock(InPlaceSecretValue secret) {
            var pass = secret.getSecret();
            var key = DataStorage.get().getVaultKey();
            var k = EncryptionKey.getEncryptedKey(pass, key.getEncoded());
            // Only when the decoded token equals the known value is the new key kept; on a
            // mismatch encryptionKey keeps whatever value it had before.
            if (!encryptedToken.decode(k).equals("miraria")) {
                return false;
            }
            encryptionKey = k;
            return true;
        }

        public boolean unlockLegacy(InPlaceSecretValue secret) {
            var pass = secret.getSecret();
            // The legacy derivation uses the password alone, without the vault key, which is how
            // the token of the user rebuilt from the old lock setting is checked.
            var k = EncryptionKey.getLegacyEncryptedKey(pass);
            if (!encryptedToken.decode(k).equals("miraria")) {
                return false;
            }
            encryptionKey = k;
            return true;
        }
    }
}
