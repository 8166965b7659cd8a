/*
 * Represents a vault user as an encryption principal. The UUID, name and encryption token are read
 * from JSON through a Lombok builder. The secret key is kept only in memory, and the user counts
 * as accessible only while that key is set.
 */
package io.miraria.ext.auth.vault;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.miraria.app.secret.EncryptionPrincipal;
import io.miraria.app.secret.EncryptionToken;

import java.util.Objects;
import java.util.UUID;

import javax.crypto.SecretKey;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonDeserialize(builder = VaultUser.UserBuilder.class)
@Builder(builderClassName = "UserBuilder")
@Getter
@Setter
public class VaultUser implements EncryptionPrincipal {

    private final UUID uuid;
    private final String name;
    private EncryptionToken encryptionToken;

    /**
     * Excluded from JSON, so a deserialized user starts without a key until one is set.
     */
    @JsonIgnore
    private SecretKey encryptionKey;

    @Override
    public boolean isAccessible() {
        return encryptionKey != null;
    }

    @Override
    public SecretKey getSecretKey() {
        // Reading the key of a user without one throws instead of returning null.
        if (encryptionKey == null) {
            throw new IllegalStateException("User " + name + " is not accessible");
        }

        return encryptionKey;
    }

    @Override
    public boolean isSubRestricted() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // The key is part of equality, so the same user with and without a key are unequal.
        // hashCode uses the same two fields to stay consistent.
        return o instanceof VaultUser otherUser
                && Objects.equals(uuid, otherUser.uuid)
                && Objects.equals(encryptionKey, otherUser.encryptionKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, encryptionKey);
    }

    @Override
    public String toString() {
        return name + " [" + uuid.toString() + "]";
    }

    /**
     * The empty prefix makes Jackson call builder methods named like the JSON properties, such as
     * uuid and name.
     */
    @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "")
    public static class UserBuilder {}
}
