/*
 * Keeps the vault's users in memory, loads them from users.json in the storage directory, and
 * writes them back only after a change has marked the list dirty. init must run first: it reads or
 * migrates the list, publishes it to GroupSettings and picks group or user authentication. login
 * then chooses a preferred name and opens the login dialog, whose unlockUser calls set the active
 * user. The encryption key comes from the active user's auth method, so getEncryptionKey returns
 * null until an unlock succeeds or while no users exist.
 */
package io.miraria.ext.proc.user;

import com.fasterxml.jackson.core.type.TypeReference;

import io.miraria.app.comp.Comp;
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

public final class UserStorageHandler implements DataStorageUserHandler {

    private Path storageDirectory;

    private UserEntry activeUser;

    @Getter
    private List<UserEntry> users;

    /**
     * Holds users added while another user was already active. Removing such a user only refreshes
     * the list instead of resetting the content and restarting.
     */
    private final List<UserEntry> pendingUsers = new ArrayList<>();

    /**
     * Set by each method that changes stored user data. save writes nothing while this is false.
     */
    private boolean dirty = false;

    /**
     * Set only in init and only when users exist, so it stays null for an empty list.
     */
    private VaultAuthentication authenticationType;

    public static UserStorageHandler getHandler() {
        return (UserStorageHandler) DataStorageUserHandler.getInstance();
    }

    @Override
    public int getUserCount() {
        return users.size();
    }

    @Override
    @SneakyThrows
    public void init() {
        storageDirectory = DataStorage.getStorageDirectory();

        var usersFile = storageDirectory.resolve("users.json");
        var userFileExists = Files.exists(usersFile);
        // A non-blank legacy lock password in the preferences takes precedence over the file. The
        // list is rebuilt in memory as one user named "legacy" whose password entry carries the
        // stored token, and users.json is not read.
        if (AppPrefs.get().getLockCrypt().get() != null && !AppPrefs.get().getLockCrypt().get().isBlank()) {
            // Migrate
            var token = EncryptionToken.builder().token(AppPrefs.get().getLockCrypt().get()).build();
            users = new ArrayList<>();
            users.add(new UserEntry("legacy", UserAuthMethod.Password.builder().encryptedToken(token).build(), null));
        } else {
            if (!userFileExists) {
                users = new ArrayList<>();
            } else {
                try {
                    var mapper = JacksonMapper.getDefault();
                    // A read failure, a null result, a null entry, a missing auth method or a
                    // password entry without a token is each rethrown as one IOException naming
                    // the file. @SneakyThrows lets that exception leave init without a throws
                    // clause.
                    var list = mapper.readValue(usersFile.toFile(), new TypeReference<ArrayList<UserEntry>>() {});
                    if (list == null) {
                        throw new IOException("Unable to read users file json");
                    }
                    this.users = new ArrayList<>(list);

                    if (users.stream().anyMatch(userEntry -> userEntry == null)) {
                        throw new IOException("User list contains null entry");
                    }

                    if (users.stream().anyMatch(userEntry -> {
                        return userEntry.getAuthMethod() == null
                                || (userEntry.getAuthMethod() instanceof UserAuthMethod.Password password
                                        && password.getEncryptedToken() == null);
                    })) {
                        throw new IOException("User list contains invalid authentication data");
                    }
                } catch (IOException ex) {
                    throw new IOException(
                            "Unable to read vault users file " + usersFile + ". Is it corrupted?", ex);
                }
            }
        }

        // Passing false refreshes the list without flagging a restart.
        GroupSettings.getInstance().refreshUsers(false);

        // GROUP is chosen if any user has a strategy whose checkComplete passes. Otherwise USER is
        // chosen.
        if (users.size() > 0) {
            authenticationType = users.stream().anyMatch(userEntry -> {
                        if (userEntry.getGroupStrategy() == null) {
                            return false;
                        }

                        try {
                            userEntry.getGroupStrategy().getValue().checkComplete();
                        } catch (Exception e) {
                            return false;
                        }

                        return true;
                    })
                    ? VaultAuthentication.GROUP
                    : VaultAuthentication.USER;
        }
    }

    @Override
    public void save() {
        if (!dirty) {
            return;
        }

        // An empty list that was never written creates no file. An existing file is overwritten
        // even when the list is empty, so removals persist. On a write failure the error is
        // reported and dirty stays true, so a later save writes again.
        var file = storageDirectory.resolve("users.json");
        if (users.size() == 0 && !Files.exists(file)) {
            return;
        }

        var mapper = JacksonMapper.getDefault();
        try {
            Files.createDirectories(file.getParent());
            mapper.writeValue(file.toFile(), users);
            dirty = false;
        } catch (IOException ex) {
            ErrorEventFactory.fromThrowable(ex).handle();
        }
    }

    @Override
    public void login() {
        if (users.size() == 0) {
            // No users yet
            return;
        }

        // More than one user requires the "team" feature. Without it, the license error is
        // reported, no dialog opens and no user is unlocked.
        if (users.size() > 1 && !LicenseProvider.get().getFeature("team").isSupported()) {
            try {
                LicenseProvider.get().getFeature("team").throwIfUnsupported();
            } catch (LicenseRequiredException ex) {
                ErrorEventFactory.fromThrowable(ex).handle();
            }
            return;
        }

        // With one user, that user's name is used. With several, the order is a case-insensitive
        // match of the command-line login target, then the cached last user, then null; the name
        // field is editable only in this case.
        String preferredUsername = null;
        if (users.size() == 1) {
            preferredUsername = users.getFirst().getName();
        } else {
            var cliName = AppProperties.get().getLoginTarget();
            if (cliName != null) {
                var match =
                        users.stream().filter(userEntry -> userEntry.getName().equalsIgnoreCase(cliName)).findFirst();
                if (match.isPresent()) {
                    preferredUsername = match.get().getName();
                }
            }

            if (preferredUsername == null) {
                preferredUsername = AppCache.getNonNull("lastUser", String.class, () -> null);
            }
        }

        LoginDialog.showLoginDialog(preferredUsername, users.size() > 1);
    }

    @Override
    public SecretKey getEncryptionKey() {
        if (users.size() == 0) {
            // Disabled
            return null;
        }

        if (activeUser == null) {
            return null;
        }

        return activeUser.getAuthMethod().getEncryptionKey();
    }

    @Override
    public Comp<?> createOverview() {
        return GroupSettings.getInstance().createContent();
    }

    @Override
    public OptionsBuilder createGroupStrategyOptions(ObjectProperty<DataStorageGroupStrategy> p) {
        return GroupSettings.getInstance().buildGroupStrategyOptions(p);
    }

    @Override
    public String getActiveUser() {
        return activeUser != null ? activeUser.getName() : null;
    }

    @Override
    public VaultAuthentication getVaultAuthenticationType() {
        return authenticationType;
    }

    /**
     * A pending user was never the active user, so removing it only refreshes the list. Removing
     * any other user clears the active user if it matches, drops the legacy lock password for
     * "legacy", rewrites all data storage and restarts.
     */
    public void removeUser(UserEntry userEntry) {
        users.remove(userEntry);
        dirty = true;
        if (pendingUsers.remove(userEntry)) {
            GroupSettings.getInstance().refreshUsers(true);
            return;
        }

        if (userEntry.equals(activeUser)) {
            activeUser = null;
        }

        if (userEntry.getName().equals("legacy")) {
            AppPrefs.get().getLockCrypt().set(null);
        }

        AppMainWindow.resetContent();
        DataStorage.get().forceRewrite();
        DataStorage.get().save(false);

        // Restart
        AppRestart.restart();
    }

    public boolean hasOnlyLegacyUser() {
        return users.size() == 1 && users.getFirst().getName().equals("legacy");
    }

    /**
     * The name must match exactly, including case, whereas addUser and getGroupStrategy compare
     * ignoring case. For "legacy", the legacy unlock is tried first and the normal password unlock
     * is the fallback. On success the user becomes active and is cached as lastUser.
     */
    public boolean unlockUser(String name, InPlaceSecretValue password) {
        var found =
                users.stream().filter(userEntry -> userEntry.getName().equals(name)).findFirst();
        if (found.isEmpty()) {
            return false;
        }

        if (password == null) {
            return false;
        }

        var legacyOldPassword = name.equals("legacy");
        if (legacyOldPassword
                && found.get().getAuthMethod() instanceof UserAuthMethod.Password legacy
                && legacy.unlockLegacy(password)) {
            this.activeUser = found.get();
            AppCache.update("lastUser", activeUser.getName());
            return true;
        }

        if (found.get().getAuthMethod() instanceof UserAuthMethod.Password password1
                && password1.unlock(password)) {
            this.activeUser = found.get();
            AppCache.update("lastUser", activeUser.getName());
            return true;
        }

        return false;
    }

    public void addUser(String name, InPlaceSecretValue password, DataStorageGroupStrategy registerWildcardStrategy) {
        // Blank names and null or empty secrets are ignored without notice. So are names equal to
        // an existing user ignoring case, for example "Bob" when "bob" exists.
        if (name == null || name.isBlank() || password == null || password.getSecret().length == 0) {
            return;
        }

        var userExists = users.stream().anyMatch(userEntry -> userEntry.getName().equalsIgnoreCase(name));
        if (userExists) {
            return;
        }

        var user = new UserEntry(
                name,
                UserAuthMethod.Password.ofPassword(password),
                EncryptedValue.VaultKey.of(registerWildcardStrategy));
        users.add(user);
        dirty = true;

        // The first user added becomes active at once. Later users are kept in pendingUsers
        // instead.
        if (activeUser == null) {
            activeUser = user;
        } else {
            pendingUsers.add(user);
        }

        GroupSettings.getInstance().refreshUsers(true);

        AppCache.update("lastUser", name);

        save();

        // With encrypt-all enabled, the count reaching exactly one or exactly two triggers a full
        // rewrite and save of data storage. Adding a third or later user does not.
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
    public DataStorageGroupStrategy getGroupStrategy(String user) {
        // The lookup ignores case. A null name, an unknown user, a missing strategy or a strategy
        // failing checkComplete each return null, and the last case is reported as an omitted,
        // expected error.
        if (user == null) {
            return null;
        }

        var found = getUsers().stream()
                .filter(userEntry -> userEntry.getName().equalsIgnoreCase(user))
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
                    .omit()
                    .expected()
                    .handle();
            return null;
        }
        return strategy.getValue();
    }

    @Override
    public void setCurrentGroupStrategy(DataStorageGroupStrategy strategy) {
        if (activeUser == null) {
            return;
        }
        // An existing wrapper is derived from via withValue. A new one is created only when the
        // user had none.
        activeUser.setGroupStrategy(
                activeUser.getGroupStrategy() != null
                        ? activeUser.getGroupStrategy().withValue(strategy)
                        : EncryptedValue.VaultKey.of(strategy));
        dirty = true;
    }

    public void setActiveUserPassword(InPlaceSecretValue secret) {
        if (activeUser == null) {
            return;
        }

        if (secret == null) {
            return;
        }

        // Replaces the auth method, invalidates the cached user token and, when data storage
        // exists, forces a full rewrite and save.
        var method = UserAuthMethod.Password.ofPassword(secret);
        activeUser.setAuthMethod(method);
        dirty = true;
        EncryptionToken.invalidateUserToken();

        if (DataStorage.get() != null) {
            DataStorage.get().forceRewrite();
            DataStorage.get().save(false);
        }
    }

    public UserEntry getActiveUserEntry() {
        return activeUser;
    }
}
