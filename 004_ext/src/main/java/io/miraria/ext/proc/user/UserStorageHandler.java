/*
 * Keeps the vault's user list, the logged-in user, and a flag for whether the list must be written
 * back to users.json in the storage directory. init must run first. It sets the directory and
 * loads users in one of three ways: from an old lock setting as a single "legacy" user, as an
 * empty list when no file exists, or from the validated file. It then refreshes the UI list.
 * Unlocking picks the current user, whose auth method then supplies the vault encryption key.
 * Adding, removing and password changes mark the list modified and trigger vault rewrites or a
 * restart.
 */
package io.miraria.ext.proc.user;

import com.fasterxml.jackson.core.type.TypeReference;

import io.miraria.app.comp.Comp;
import io.miraria.app.core.AppCache;
import io.miraria.app.core.AppRestart;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.secret.EncryptionToken;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageUserHandler;
import io.miraria.app.util.LicenseProvider;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.JacksonMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

import lombok.Getter;
import lombok.SneakyThrows;

public final class UserStorageHandler implements DataStorageUserHandler {

    public static UserStorageHandler getHandler() {
        return (UserStorageHandler) DataStorageUserHandler.getInstance();
    }

    private Path storageDirectory;

    @Getter
    private StoredUser currentUser;

    @Getter
    private List<StoredUser> users;

    /**
     * Set by each add, removal and password change; save writes only while it is true and clears
     * it only after a successful write, so a failed write is attempted again on the next save.
     */
    private boolean modified;

    @Override
    public int getUserCount() {
        // Users are uncounted until an unlock or add has set currentUser; for example, two stored
        // users with nobody logged in gives 0.
        if (currentUser != null) {
            return users.size();
        }

        return 0;
    }

    @Override
    @SneakyThrows
    public void init() {
        storageDirectory = DataStorage.getStorageDirectory();
        var file = storageDirectory.resolve("users.json");
        var exists = Files.exists(file);
        var hasOldLock = AppPrefs.get().getLockCrypt();
        // A non-blank old lock value takes precedence over any users.json. That value becomes the
        // token of a single user named legacy, which has no key until unlockLegacy succeeds.
        if (hasOldLock.get() != null && !hasOldLock.get().isBlank()) {
            var oldToken = EncryptionToken.builder().token(hasOldLock.get()).build();
            users = new ArrayList<>();
            users.add(new StoredUser("legacy", UserAuthMethod.Password.builder()
                    .encryptedToken(oldToken)
                    .build()));
            UserManager.getInstance().refresh(false);
        } else if (!exists) {
            users = new ArrayList<>();
            UserManager.getInstance().refresh(false);
        } else {
            try {
                var om = JacksonMapper.getDefault();
                var loaded = om.readValue(file.toFile(), new TypeReference<ArrayList<StoredUser>>() {});
                if (loaded == null) {
                    throw new IOException("Unable to read users file json");
                }
                users = new ArrayList<>(loaded);
                // Rejecting null entries and password users without a token here lets later code
                // call getAuthMethod and decode the token without null checks.
                if (users.stream().anyMatch(storedUser -> storedUser == null)) {
                    throw new IOException("User list contains null entry");
                }
                if (users.stream()
                        .anyMatch(
                                storedUser -> storedUser.getAuthMethod() == null
                                        || (storedUser.getAuthMethod() instanceof UserAuthMethod.Password p
                                                && p.getEncryptedToken() == null))) {
                    throw new IOException("User list contains invalid authentication data");
                }
            } catch (IOException ex) {
                // Every read or validation failure is rewrapped with the file path; SneakyThrows
                // lets this checked exception leave init, which declares none.
                throw new IOException("Unable to read vault users file " + file + ". Is it corrupted?", ex);
            }

            UserManager.getInstance().refresh(false);
        }
    }

    @Override
    public void save() {
        if (!modified) {
            return;
        }

        var file = storageDirectory.resolve("users.json");
        // With no users and no file yet, nothing is written, so an untouched vault gets no empty
        // users.json; once the file exists, an empty list is written too.
        if (users.size() == 0 && !Files.exists(file)) {
            return;
        }

        var om = JacksonMapper.getDefault();
        try {
            Files.createDirectories(file.getParent());
            om.writeValue(file.toFile(), users);
            modified = false;
        } catch (IOException ex) {
            ErrorEventFactory.fromThrowable(ex).handle();
        }
    }

    @Override
    public void login() {
        if (users.size() == 0) {
            return;
        }

        // With more than one user and no team feature, login returns without showing the dialog,
        // leaving currentUser null.
        if (users.size() > 1 && !LicenseProvider.get().getFeature("team").isSupported()) {
            return;
        }

        // A single user is preselected by name; with several, the cached name of the last login is
        // used and the dialog is told to offer a choice.
        var lastUser =
                users.size() == 1 ? users.getFirst().getName() : AppCache.getNonNull("lastUser", String.class, () -> null);
        UserLoginDialog.show(lastUser, users.size() > 1);
    }

    @Override
    public SecretKey getEncryptionKey() {
        if (users.size() == 0) {
            return null;
        }

        if (currentUser == null) {
            return null;
        }

        return currentUser.getAuthMethod().getEncryptionKey();
    }

    @Override
    public Comp<?> createOverview() {
        return UserManager.getInstance().createContent();
    }

    @Override
    public String getActiveUser() {
        if (currentUser != null) {
            return currentUser.getName();
        }

        return null;
    }

    public void removeUser(StoredUser user) {
        users.remove(user);
        modified = true;
        // Every removal clears currentUser, rewrites storage and restarts the app. Removing the
        // legacy user also clears the old lock setting so that init no longer recreates that user.
        currentUser = null;
        if (user.getName().equals("legacy")) {
            AppPrefs.get().getLockCrypt().set(null);
        }
        DataStorage.get().forceRewrite();
        AppRestart.restart();
    }

    public boolean isLegacyOnly() {
        return users.size() == 1 && users.getFirst().getName().equals("legacy");
    }

    public boolean unlock2(String selected, InPlaceSecretValue secret) {
        var found = users.stream().filter(u -> u.getName().equals(selected)).findFirst();
        if (found.isEmpty()) {
            return false;
        }

        if (secret == null) {
            return false;
        }

        // A user named legacy tries the legacy derivation first and, if that fails, falls through
        // to the regular one.
        var legacy = selected.equals("legacy");
        if (legacy) {
            if (found.get().getAuthMethod() instanceof UserAuthMethod.Password u && u.unlockLegacy(secret)) {
                currentUser = found.get();
                AppCache.update("lastUser", currentUser.getName());
                return true;
            }
        }

        if (found.get().getAuthMethod() instanceof UserAuthMethod.Password u && u.unlock(secret)) {
            currentUser = found.get();
            AppCache.update("lastUser", currentUser.getName());
            return true;
        }

        return false;
    }

    public void addUser(String selected, InPlaceSecretValue secret) {
        if (selected == null || selected.isBlank()) {
            return;
        }

        // Blank names, null or empty secrets, and names already taken ignoring case return
        // silently; for example, adding "Bob" when "bob" exists does nothing.
        if (secret == null || secret.getSecret().length == 0) {
            return;
        }

        var exists = users.stream().anyMatch(storedUser -> storedUser.getName().equalsIgnoreCase(selected));
        if (exists) {
            return;
        }

        var encypted = UserAuthMethod.Password.ofPassword(secret);
        var user = new StoredUser(selected, encypted);
        users.add(user);
        modified = true;
        // The first user added while nobody is logged in becomes the current user, so that user's
        // key is available at once.
        if (currentUser == null) {
            currentUser = user;
        }

        UserManager.getInstance().refresh(true);
        AppCache.update("lastUser", selected);

        save();
        // With encryption of all vault data enabled, the vault is rewritten when the count reaches
        // one or two users.
        if (users.size() == 1 && AppPrefs.get().encryptAllVaultData().get()) {
            DataStorage.get().forceRewrite();
        }
        if (users.size() == 2 && AppPrefs.get().encryptAllVaultData().get()) {
            DataStorage.get().forceRewrite();
        }
    }

    public void changePassword(InPlaceSecretValue secret) {
        if (currentUser == null) {
            return;
        }

        if (secret == null) {
            return;
        }

        var encypted = UserAuthMethod.Password.ofPassword(secret);
        currentUser.setAuthMethod(encypted);
        modified = true;
        // Runs after the new auth method has been set; the rewrite is skipped when no storage
        // instance exists yet.
        EncryptionToken.invalidateUserToken();
        if (DataStorage.get() != null) {
            DataStorage.get().forceRewrite();
        }
    }
}
