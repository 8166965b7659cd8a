/*
 * Provides the default access handler, in which everything is protected by one vault key kept in
 * the file vaultkey in the storage directory. init loads that file, or creates the directory and
 * writes a newly generated key. Each principal lookup resolves to one built-in principal named
 * vault, with a fixed UUID and that vault key as its secret key. UserAccessHandler delegates to
 * this handler and reuses the key's salt for user keys.
 */
package io.miraria.ext.auth.vault;

import io.miraria.app.prefs.DataStorageAccessType;
import io.miraria.app.secret.DataStorageAccessHandler;
import io.miraria.app.secret.EncryptionPrincipal;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageVaultKey;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.crypto.SecretKey;

import lombok.Getter;

import org.apache.commons.io.FileUtils;

public final class VaultAccessHandler implements DataStorageAccessHandler {

    private static final VaultAccessHandler INSTANCE = new VaultAccessHandler();

    /**
     * A constant, so the vault principal keeps the same identity across runs.
     */
    private static final UUID VAULT_UUID = UUID.fromString("be815152-05d2-4094-84d3-f0eea9200d5f");

    /**
     * The vault principal. Its key is read from vaultKey on each call, so it can be used only
     * after init has set the key.
     */
    private final EncryptionPrincipal principal = new EncryptionPrincipal() {

        private VaultAccessHandler handler;

        {
            handler = VaultAccessHandler.this;
        }

        @Override
        public final UUID getUuid() {
            return VAULT_UUID;
        }

        @Override
        public final String getName() {
            return "vault";
        }

        @Override
        public final boolean isAccessible() {
            return true;
        }

        @Override
        public final SecretKey getSecretKey() {
            return handler.vaultKey.getKey();
        }

        @Override
        public final boolean isSubRestricted() {
            return false;
        }

        @Override
        public final boolean equals(Object o) {
            // Equality is by UUID alone: any principal, of any class, whose UUID is VAULT_UUID
            // equals this one, and hashCode uses the same UUID to stay consistent.
            if (!(o instanceof EncryptionPrincipal)) {
                return false;
            }
            var p = (EncryptionPrincipal) o;
            return p.getUuid().equals(VAULT_UUID);
        }

        @Override
        public final int hashCode() {
            return Objects.hashCode(VAULT_UUID);
        }

        @Override
        public final String toString() {
            return "vault [" + VAULT_UUID.toString() + "]";
        }
    };

    @Getter
    private DataStorageVaultKey vaultKey;

    public static VaultAccessHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Returns true whether the key was loaded or generated. Any failure in loading, creating the
     * directory or writing is rethrown as an IOException naming the file.
     */
    @Override
    public final boolean init() throws IOException {
        var dir = DataStorage.getStorageDirectory();
        var file = dir.resolve("vaultkey");
        try {
            if (Files.exists(file)) {
                vaultKey = DataStorageVaultKey.load(file);
            } else {
                FileUtils.forceMkdir(dir.toFile());
                vaultKey = DataStorageVaultKey.generate();
                DataStorageVaultKey.write(vaultKey, file);
            }
        } catch (Exception ex) {
            throw new IOException("Unable to load vault key file " + file + " to decrypt vault contents. Is it corrupted?", ex);
        }

        return true;
    }

    /**
     * Nothing is saved here and there is no login step.
     */
    @Override
    public final void save() {}

    @Override
    public final void login() {}

    @Override
    public final boolean isAccessRestricted() {
        return false;
    }

    @Override
    public final boolean isAccessSubRestricted() {
        return false;
    }

    @Override
    public final boolean isAccessible() {
        return true;
    }

    @Override
    public final EncryptionPrincipal getFallbackPrincipal() {
        return principal;
    }

    @Override
    public final DataStorageAccessType getType() {
        return DataStorageAccessType.VAULT;
    }

    @Override
    public final Optional<EncryptionPrincipal> getEncryptionPrincipal(UUID uuid) {
        // Only the vault principal's UUID or name matches; anything else gives an empty result.
        return principal.getUuid().equals(uuid) ? Optional.of(principal) : Optional.empty();
    }

    @Override
    public final Optional<EncryptionPrincipal> getEncryptionPrincipal(String name) {
        return principal.getName().equals(name) ? Optional.of(principal) : Optional.empty();
    }

    @Override
    public final Set<EncryptionPrincipal> getCurrentEncryptionPrincipals() {
        return getAllEncryptionPrincipals();
    }

    @Override
    public final Set<EncryptionPrincipal> getAllEncryptionPrincipals() {
        return treeSet(principal);
    }

    @Override
    public final EncryptionPrincipal getEncryptAllPrincipal() {
        return principal;
    }
}
