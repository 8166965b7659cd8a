/*
 * An encryption principal with a UUID, a name, a creation time, an encryption token and an auth
 * method. It also holds a SecretKey that Jackson leaves out, so a deserialized role stays
 * inaccessible until a key is set. The role named "all" is the only one that is not
 * sub-restricted.
 */
package io.miraria.ext.auth.vault;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.miraria.app.secret.EncryptionPrincipal;
import io.miraria.app.secret.EncryptionToken;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.SecretKey;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@Builder(toBuilder = true)
@Getter
@Setter
public class Role implements EncryptionPrincipal {

    private final UUID uuid;
    private String name;
    private final Instant created;

    private EncryptionToken encryptionToken;
    private VaultAuthMethod authMethod;
    /**
     * Excluded from JSON, so the key lives only in memory.
     */
    @JsonIgnore
    private SecretKey encryptionKey;

    public boolean isAll() {
        return name.equals("all");
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean isAccessible() {
        return encryptionKey != null;
    }

    @Override
    public SecretKey getSecretKey() {
        if (encryptionKey == null) {
            throw new IllegalStateException("Role " + name + " is not accessible");
        }

        return encryptionKey;
    }

    @Override
    public boolean isSubRestricted() {
        // For example, a role named "all" gives false, and any other name gives true.
        return !isAll();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Role otherRole)) {
            return false;
        }

        // Comparing keys as well means the same role is unequal to itself once one copy has a key
        // and the other does not.
        return Objects.equals(uuid, otherRole.uuid) && Objects.equals(encryptionKey, otherRole.encryptionKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, encryptionKey);
    }

    @Override
    public String toString() {
        return name + " [" + uuid.toString() + "]";
    }
}
