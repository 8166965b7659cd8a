/*
 * Locates the authentication module through ServiceLoader and caches it. The vault page asks it
 * for the access option section, and other callers ask for the storage access handler and the
 * supported password manager and identity classes.
 */
package io.miraria.app.ext;

import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.secret.DataStorageAccessHandler;

import java.util.List;
import java.util.ServiceLoader;

/**
 * The authentication module: who may open the vault, and the password managers and SSH identities it offers.
 */
public abstract class AuthModuleProvider {

    /**
     * Filled once by get under the class lock and then reused.
     */
    private static AuthModuleProvider INSTANCE;

    /**
     * Synchronized so that concurrent first calls load only one module. The first provider that
     * ServiceLoader finds wins when several are registered. With none registered, every call
     * throws IllegalStateException, since the field stays null.
     */
    public static synchronized AuthModuleProvider get() {
        if (INSTANCE == null) {
            INSTANCE = ServiceLoader.load(AuthModuleProvider.class)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("No authentication module is registered"));
        }
        return INSTANCE;
    }

    public abstract DataStorageAccessHandler getStorageAccessHandler();

    public abstract OptionsBuilder createVaultAccessOptions();

    public abstract List<Class<?>> getPasswordManagerClasses();

    public abstract List<Class<?>> getSshIdentityStrategyClasses();
}
