/*
 * Keeps the vault's user list, the logged-in user and that user's encryption key, and persists the
 * list as users.json in the storage directory. init must run first. It loads users from a legacy
 * lock preference or from the file, or starts with an empty list, and then decides between group
 * and per-user authentication. login picks a user name and hands off to LoginPrompt, which calls
 * unlock to set currentUser; getEncryptionKey then serves that user's key. Mutations set dirty so
 * that save writes only when needed, and most of them also force a rewrite of stored data.
 */
package io.miraria.ext.proc.user;

import com.fasterxml.jackson.core.type.TypeReference;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.core.AppCache;
import io.miraria.app.core.AppProperties;
import io.miraria.app.core.AppRestart;
import io.miraria.app.core.window.AppMainWindow;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.prefs.VaultAuthentication;
import io.miraria.app.secret.EncryptedValue;
import io.miraria.app.secret.EncryptionToken;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageGroupStrategy;
import io.miraria.app.storage.DataStorageUserHandler;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.proc.user.UserAuthMethod.PasswordAuthMethod;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.JacksonMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;

import javax.crypto.SecretKey;

import lombok.Getter;
import lombok.SneakyThrows;

public final class VaultUserHandler implements DataStorageUserHandler {

    /**
     * Casts the registered handler, so any other installed implementation causes a
     * ClassCastException.
     */
    public static VaultUserHandler current() {
        return (VaultUserHandler) DataStorageUserHandler.getInstance();
    }

    private Path storageDir;

    @Getter
    private User currentUser;

    @Getter
    private List<User> users;

    /**
     * Holds users added in this session while someone was already logged in. init empties it, and
     * removing one of these users skips the rewrite and restart.
     */
    private final List<User> pendingUsers = new ArrayList<>();
    /**
     * Set by each mutating method; save does nothing while it is false.
     */
    private boolean dirty;
    private VaultAuthentication vaultAuthentication;

    @Override
    public final int getUserCount() {
        return users.size();
    }

    @Override
    @SneakyThrows
    public final void init() {
        storageDir = DataStorage.getStorageDirectory();
        // Resets the session state so that init can run again.
        currentUser = null;
        pendingUsers.clear();
        vaultAuthentication = null;

        var usersFile = storageDir.resolve("users.json");
        var usersFileExists = Files.exists(usersFile);
        var lockCrypt = AppPrefs.get().getLockCrypt();
        // A non-blank legacy lock preference takes precedence over users.json. It yields a single
        // user named legacy that holds that token and has no group strategy.
        if (lockCrypt.get() != null && !lockCrypt.get().isBlank()) {
            var token =
                    EncryptionToken.builder().token(lockCrypt.get()).build();
            this.users = new ArrayList<>();
            users.add(new User(
                    "legacy",
                    PasswordAuthMethod.builder().encryptedToken(token).build(),
                    null));
        } else if (!usersFileExists) {
            this.users = new ArrayList<>();
        } else {
            try {
                var om = JacksonMapper.getDefault();
                // A null list, null entries, missing auth methods and password methods without a
                // token are all rejected. Each IOException is then rewrapped with the file path.
                var loadedUsers = om.readValue(usersFile.toFile(), new TypeReference<ArrayList<User>>() {});
                if (loadedUsers == null) {
                    throw new IOException("Unable to read users file json");
                }

                this.users = new ArrayList<>(loadedUsers);
                if (users.stream().anyMatch(user -> user == null)) {
                    throw new IOException("User list contains null entry");
                }
                if (users.stream().anyMatch(user -> user.getAuthMethod() == null
                        || user.getAuthMethod() instanceof PasswordAuthMethod p && p.getEncryptedToken() == null)) {
                    throw new IOException("User list contains invalid authentication data");
                }
            } catch (IOException e) {
                throw new IOException("Unable to read vault users file " + usersFile + ". Is it corrupted?", e);
            }
        }
        // Publishes the loaded list to the UI copy without flagging a restart.
        VaultUserState.getInstance().refreshUsers(false);
        if (users.size() > 0) {
            // The vault is GROUP if any user has a group strategy whose value passes
            // checkComplete, and any exception counts as incomplete. With no users the type stays
            // null.
            vaultAuthentication = users.stream().anyMatch(user -> {
                        if (user.getGroupStrategy() == null) {
                            return false;
                        }

                        try {
                            var s =
                                    user.getGroupStrategy().getValue();
                            s.checkComplete();
                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    })
                    ? VaultAuthentication.GROUP
                    : VaultAuthentication.USER;
        }
    }

    @Override
    public final void save() {
        if (!dirty) {
            return;
        }

        var usersFile = storageDir.resolve("users.json");
        // An empty list is not written when no file exists, so a vault that never had users gets
        // no users.json. An existing file is overwritten even with an empty list.
        if (users.size() == 0 && !Files.exists(usersFile)) {
            return;
        }

        var om = JacksonMapper.getDefault();
        try {
            Files.createDirectories(usersFile.getParent());
            om.writeValue(usersFile.toFile(), users);
            dirty = false;
        } catch (IOException e) {
            // On a write error dirty stays true, so a later save retries.
            ErrorEventFactory.fromThrowable(e).handle();
        }
    }

    @Override
    public final void login() {
        if (users.size() == 0) {
            return;
        }

        // More than one user requires the team feature. Without it the license error is reported
        // and login is skipped, so currentUser stays null.
        if (users.size() > 1 && !LicenseProvider.get().getFeature("team").isSupported()) {
            try {
                LicenseProvider.get().getFeature("team").throwIfUnsupported();
            } catch (LicenseRequiredException e) {
                ErrorEventFactory.fromThrowable(e).handle();
            }
            return;
        }

        String user = null;

        if (users.size() == 1) {
            user = users.getFirst().getName();
        } else {
            // A login target is matched ignoring case and wins over the cached last user; the
            // stored spelling of the name is used.
            var target = AppProperties.get().getLoginTarget();
            if (target != null) {
                var matching =
                        users.stream().filter(u -> u.getName().equalsIgnoreCase(target)).findFirst();
                if (matching.isPresent()) {
                    user = matching.get().getName();
                }
            }

            if (user == null) {
                user = AppCache.getNonNull("lastUser", String.class, () -> null);
            }
        }

        // The prompt allows choosing a name only when there are several users.
        LoginPrompt.showLogin(user, users.size() > 1);
    }

    @Override
    public final SecretKey getEncryptionKey() {
        if (users.size() == 0) {
            return null;
        }

        if (currentUser == null) {
            return null;
        }

        return currentUser.getAuthMethod().getEncryptionKey();
    }

    @Override
    public final BaseRegionBuilder<?, ?> createOverview() {
        return VaultUserState.getInstance().createUserOverview();
    }

    @Override
    public final OptionsBuilder createGroupStrategyOptions(ObjectProperty<DataStorageGroupStrategy> strategy) {
        return VaultUserState.getInstance().createGroupStrategyOptions(strategy);
    }

    @Override
    public final String getActiveUser() {
        return currentUser != null ? currentUser.getName() : null;
    }

    @Override
    public final VaultAuthentication getVaultAuthenticationType() {
        return vaultAuthentication;
    }

    public final void removeUser(User user) {
        users.remove(user);
        dirty = true;
        // A user added in this session was never part of the stored data, so refreshing the list
        // with a restart flag is enough.
        if (pendingUsers.remove(user)) {
            VaultUserState.getInstance().refreshUsers(true);
            return;
        }

        if (user.equals(currentUser)) {
            currentUser = null;
        }

        // Removing the legacy user clears the lock preference; otherwise init would recreate that
        // user.
        if (user.getName().equals("legacy")) {
            AppPrefs.get().getLockCrypt().set(null);
        }

        // Stored data is rewritten and the application restarts so that init reloads the reduced
        // list.
        AppMainWindow.resetContent();
        DataStorage.get().forceRewrite();
        DataStorage.get().save(false);
        AppRestart.restart();
    }

    public final boolean isLegacy() {
        return users.size() == 1 && users.getFirst().getName().equals("legacy");
    }

    public final boolean unlock(String user, InPlaceSecretValue password) {
        // Names must match exactly, including case, unlike addUser and getGroupStrategy, which
        // ignore case.
        var found = users.stream().filter(u -> u.getName().equals(user)).findFirst();
        if (found.isEmpty()) {
            return false;
        }

        if (password == null) {
            return false;
        }

        var legacy = user.equals("legacy");
        // The legacy user tries the legacy unlock first and falls back to the normal password
        // check.
        if (legacy && found.get().getAuthMethod() instanceof PasswordAuthMethod p && p.unlockLegacy(password)) {
            this.currentUser = found.get();
            // Caching the name as lastUser lets login preselect it next time.
            AppCache.update("lastUser", this.currentUser.getName());
            return true;
        }

        if (found.get().getAuthMethod() instanceof PasswordAuthMethod p && p.unlock(password)) {
            this.currentUser = found.get();
            AppCache.update("lastUser", this.currentUser.getName());
            return true;
        }

        return false;
    }

    public final void addUser(String user, InPlaceSecretValue password, DataStorageGroupStrategy groupStrategy) {
        // Blank names, null or empty passwords, and names that differ from an existing one only by
        // case are ignored without notice.
        if (user == null || user.isBlank() || password == null || password.getSecret().length == 0) {
            return;
        }

        if (users.stream().anyMatch(u -> u.getName().equalsIgnoreCase(user))) {
            return;
        }

        var newUser = new User(user, PasswordAuthMethod.ofPassword(password), EncryptedValue.VaultKey.of(groupStrategy));
        users.add(newUser);
        dirty = true;
        // With nobody logged in, the new user becomes current at once; otherwise it is tracked as
        // pending.
        if (currentUser == null) {
            currentUser = newUser;
        } else {
            pendingUsers.add(newUser);
        }
        VaultUserState.getInstance().refreshUsers(true);
        AppCache.update("lastUser", user);
        save();

        // When all vault data is encrypted, stored data is rewritten after the first and after the
        // second user is added.
        if (users.size() == 1 && AppPrefs.get().encryptAllVaultData().get()) {
            DataStorage.get().forceRewrite();
            DataStorage.get().save(false);
        }

        if (users.size() == 2 && AppPrefs.get().encryptAllVaultData().get()) {
            DataStorage.get().forceRewrite();
            DataStorage.get().save(false);
        }
    }

    @Override
    public final DataStorageGroupStrategy getGroupStrategy(String user) {
        if (user == null) {
            return null;
        }

        // Lookup ignores case. A strategy that fails checkComplete is reported as ignored and
        // treated as absent.
        var found = getUsers().stream()
                .filter(u -> u.getName().equalsIgnoreCase(user))
                .findFirst()
                .orElse(null);
        if (found == null) {
            return null;
        }

        var strategy = found.getGroupStrategy();
        if (strategy == null) {
            return null;
        }

        try {
            strategy.getValue().checkComplete();
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex)
                    .ignore()
                    .handle();
            return null;
        }

        return strategy.getValue();
    }

    @Override
    public final void setCurrentGroupStrategy(DataStorageGroupStrategy strategy) {
        if (currentUser == null) {
            return;
        }

        // Replaces only the value inside an existing encrypted wrapper, or wraps the strategy in a
        // new vault key when there is none.
        currentUser.setGroupStrategy(currentUser.getGroupStrategy() != null
                ? currentUser.getGroupStrategy().withValue(strategy)
                : EncryptedValue.VaultKey.of(strategy));
        dirty = true;
    }

    public final void changePassword(InPlaceSecretValue password) {
        if (currentUser == null) {
            return;
        }

        if (password == null) {
            return;
        }

        // Replacing the auth method discards the old key, so stored data has to be rewritten
        // below.
        PasswordAuthMethod m = PasswordAuthMethod.ofPassword(password);
        currentUser.setAuthMethod(m);
        dirty = true;
        // We now generate a new encryption key, so invalidate the previous cache
        EncryptionToken.invalidateUserToken();

        // We need to rewrite everything with the new key
        if (DataStorage.get() != null) {
            DataStorage.get().forceRewrite();
            DataStorage.get().save(false);
        }
    }
}
