/*
 * Plugs vault-based authentication into the app's auth module slot. It exposes one AccessManager
 * as the storage access handler, builds the access options through VaultOptionsManager, and
 * forwards the password manager and SSH identity class lists from their registries.
 */
package io.miraria.ext.auth.vault;

import io.miraria.app.ext.AuthModuleProvider;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.secret.DataStorageAccessHandler;
import io.miraria.ext.auth.pwman.PasswordManagerRegistry;
import io.miraria.ext.proc.ssh.key.SshKeyIdentities;

import java.util.List;

public final class VaultAuthProvider extends AuthModuleProvider {

    /**
     * A single instance per provider, which AccessManager.getCurrent casts back to reach.
     */
    private final AccessManager accessHandler = new AccessManager();

    @Override
    public DataStorageAccessHandler getStorageAccessHandler() {
        return accessHandler;
    }

    @Override
    public OptionsBuilder createVaultAccessOptions() {
        return VaultOptionsManager.getInstance().createAccessOptions();
    }

    @Override
    public List<Class<?>> getPasswordManagerClasses() {
        return PasswordManagerRegistry.getClasses();
    }

    @Override
    public List<Class<?>> getSshIdentityStrategyClasses() {
        return SshKeyIdentities.getStrategyClasses();
    }
}
