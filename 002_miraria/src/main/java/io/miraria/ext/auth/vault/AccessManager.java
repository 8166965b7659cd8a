/*
 * Forwards every DataStorageAccessHandler call to one delegate handler, which init picks. The
 * order is role-based access first, then user-based, then plain vault access. The vault handler is
 * always initialized, even when another handler wins. setHandler pushes each new delegate into
 * VaultOptionsManager so the options page can follow it. init has to run before any delegating
 * method is called, since until then the delegate is null.
 */
package io.miraria.ext.auth.vault;

import io.miraria.app.prefs.DataStorageAccessType;
import io.miraria.app.secret.DataStorageAccessHandler;
import io.miraria.app.secret.EncryptionPrincipal;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class AccessManager implements DataStorageAccessHandler {

    /**
     * Volatile because getHandler reads the field without taking the lock that setHandler holds.
     */
    private volatile DataStorageAccessHandler handler;

    public static AccessManager getCurrent() {
        // The cast holds because VaultAuthProvider returns its own AccessManager instance from
        // getStorageAccessHandler.
        return (AccessManager) VaultAuthProvider.get().getStorageAccessHandler();
    }

    public DataStorageAccessHandler getHandler() {
        if (handler == null) {
            // Throws if called before init has assigned a delegate.
            throw new IllegalStateException("Storage auth handler not initialized yet");
        }

        return handler;
    }

    public synchronized void setHandler(DataStorageAccessHandler next) {
        this.handler = next;
        // Must come after the assignment, because syncHandler reads the delegate back through
        // getCurrent().getHandler().
        VaultOptionsManager.getInstance().syncHandler();
    }

    @Override
    public synchronized boolean init() throws IOException {
        var vaultHandler = VaultAccessHandler.getInstance();
        // The return value is ignored: the vault handler is the fallback, so it is initialized
        // whichever handler ends up chosen.
        vaultHandler.init();

        // Role-based access takes precedence, then user-based, otherwise plain vault access
        var roleManager = RoleManager.getInstance();
        // If the role manager reports true it becomes the delegate, and the user handler is never
        // initialized.
        if (roleManager.init()) {
            setHandler(roleManager);
            return true;
        }

        var userHandler = UserAccessHandler.getInstance();
        if (userHandler.init()) {
            setHandler(userHandler);
            return true;
        }

        setHandler(vaultHandler);
        // Every path returns true, so init reports failure only by throwing IOException.
        return true;
    }

    @Override
    public synchronized void save() {
        handler.save();
    }

    @Override
    public synchronized void login() {
        handler.login();
    }

    @Override
    public synchronized boolean isAccessRestricted() {
        return handler.isAccessRestricted();
    }

    @Override
    public boolean isAccessSubRestricted() {
        return handler.isAccessSubRestricted();
    }

    @Override
    public synchronized boolean isAccessible() {
        return handler.isAccessible();
    }

    @Override
    public synchronized DataStorageAccessType getType() {
        return handler.getType();
    }

    @Override
    public synchronized Optional<EncryptionPrincipal> getEncryptionPrincipal(UUID target) {
        return handler.getEncryptionPrincipal(target);
    }

    @Override
    public Optional<EncryptionPrincipal> getEncryptionPrincipal(String key) {
        return handler.getEncryptionPrincipal(key);
    }

    @Override
    public synchronized Set<EncryptionPrincipal> getCurrentEncryptionPrincipals() {
        return handler.getCurrentEncryptionPrincipals();
    }

    @Override
    public synchronized Set<EncryptionPrincipal> getAllEncryptionPrincipals() {
        return handler.getAllEncryptionPrincipals();
    }

    @Override
    public synchronized EncryptionPrincipal getEncryptAllPrincipal() {
        return handler.getEncryptAllPrincipal();
    }

    @Override
    public synchronized EncryptionPrincipal getFallbackPrincipal() {
        return handler.getFallbackPrincipal();
    }
}
