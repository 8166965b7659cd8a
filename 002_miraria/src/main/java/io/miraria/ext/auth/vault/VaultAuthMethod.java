/*
 * Defines how a vault role obtains its secret, as a Jackson-polymorphic interface selected by a
 * "type" property. Its implementation here, PasswordManagerKey (type "passwordManager"), stores a
 * key and looks that entry up in the password manager configured in AppPrefs. Both retrieveInitial
 * and unlock query that manager and return the entry's password, throwing an expected error when
 * no manager is set or no password is found. PasswordManagerKey is immutable, is deserialized
 * through its builder, and is edited through the form from createOptions.
 */
package io.miraria.ext.auth.vault;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.pwman.PasswordManagerTestComp;
import io.miraria.app.secret.SecretStrategyChoiceConfig;
import io.miraria.app.util.Checkable;
import io.miraria.core.SecretValue;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;

import java.util.List;
import java.util.Optional;

import javafx.beans.property.Property;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type")
public interface VaultAuthMethod extends Checkable {

    /**
     * RoleEditDialog offers exactly these classes as choices, so an implementation must be listed
     * here to be selectable.
     */
    static List<Class<?>> getTypes() {
        return List.of(PasswordManagerKey.class);
    }

    /**
     * PasswordManagerKey throws instead of returning null when no password is available.
     */
    SecretValue retrieveInitial();

    /**
     * Despite the Optional, PasswordManagerKey never returns empty; a missing entry throws
     * instead.
     */
    Optional<SecretValue> unlock();

    @JsonTypeName("passwordManager")
    @JsonDeserialize(builder = VaultAuthMethod.PasswordManagerKey.PasswordManagerKeyBuilder.class)
    final class PasswordManagerKey implements VaultAuthMethod {

        private final String key;

        /**
         * Maps the key out of p into an editable string property, and the bind supplier builds a
         * new PasswordManagerKey from that string, so p receives a fresh immutable instance on
         * each edit. The test component's last flag is true when AppPrefs has no password manager
         * set.
         */
        public static OptionsBuilder createOptions(Property<PasswordManagerKey> p, SecretStrategyChoiceConfig conf) {
            var b = new OptionsBuilder();
            var prefs = AppPrefs.get();
            var prop = b.map(p, PasswordManagerKey::getKey);
            var comp = new PasswordManagerTestComp(
                    prop,
                    false,
                    true,
                    prefs.passwordManager().getValue() == null);
            return b
                    .nameAndDescription("rolePasswordManagerKey")
                    .addComp(
                            comp,
                            prop)
                    .nonNull()
                    .bind(
                            () -> {
                                return new PasswordManagerKey(prop.getValue());
                            },
                            p);
        }

        @Override
        public SecretValue retrieveInitial() {
            var pm = AppPrefs.get().passwordManager().getValue();
            if (pm == null) {
                throw ErrorEventFactory.expected(new IllegalStateException("No password manager is set"));
            }

            // A null result means the manager has no entry for this key.
            var result = pm.query(key);
            if (result == null) {
                throw ErrorEventFactory.expected(new IllegalStateException("No password manager entry found for " + key));
            }

            // An entry that lacks credentials or a password is treated as an error, not as a
            // fallback.
            if (result.getCredentials() != null && result.getCredentials().getPassword() != null) {
                return result.getCredentials().getPassword();
            } else {
                throw ErrorEventFactory.expected(new IllegalStateException(
                        "Password manager entry does not provide a password/secret entry to use as a role secret"));
            }
        }

        @Override
        public Optional<SecretValue> unlock() {
            var pm = AppPrefs.get().passwordManager().getValue();
            if (pm == null) {
                throw ErrorEventFactory.expected(new IllegalStateException("No password manager is set"));
            }

            var creds = pm.query(key);
            // Unlike retrieveInitial, every missing case (no entry, no credentials or no password)
            // ends in the same "entry found" error below.
            if (creds != null && creds.getCredentials() != null && creds.getCredentials().getPassword() != null) {
                return Optional.of(creds.getCredentials().getPassword());
            }

            throw ErrorEventFactory.expected(new IllegalStateException("No password manager entry found for " + key));
        }

        @Override
        public void checkComplete() throws ValidationException {
            // A method counts as complete once it holds a key.
            Validators.nonNull(key);
        }

        /**
         * The constructor is package-private, so outside code creates instances through the
         * builder, which Jackson also uses.
         */
        PasswordManagerKey(String key) {
            this.key = key;
        }

        public static PasswordManagerKeyBuilder builder() {
            return new PasswordManagerKeyBuilder();
        }

        public String getKey() {
            return key;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof PasswordManagerKey other)) {
                return false;
            }
            String thisKey = getKey();
            String otherKey = other.getKey();
            if (thisKey == null ? otherKey != null : !thisKey.equals(otherKey)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            String thisKey = getKey();
            // Both equals and hashCode depend only on the key, so they stay consistent. For
            // example, a null key hashes to 59 + 43 = 102.
            return 59 + (thisKey == null ? 43 : thisKey.hashCode());
        }

        @Override
        public String toString() {
            return "RoleAuthMethod.PasswordManagerKey(key=" + getKey() + ")";
        }

        /**
         * With an empty prefix, Jackson maps the JSON property "key" to key(String) and then calls
         * build to obtain the instance.
         */
        @JsonTypeName("passwordManager")
        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        public static class PasswordManagerKeyBuilder {

            private String key;

            PasswordManagerKeyBuilder() {}

            public PasswordManagerKeyBuilder key(String key) {
                this.key = key;
                return this;
            }

            public PasswordManagerKey build() {
                return new PasswordManagerKey(key);
            }

            @Override
            public String toString() {
                return "RoleAuthMethod.PasswordManagerKey.PasswordManagerKeyBuilder(key=" + key + ")";
            }
        }
    }
}
