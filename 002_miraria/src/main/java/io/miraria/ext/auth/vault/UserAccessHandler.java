/*
 * Keeps the single optional vault user, stored as user.json in the storage directory, and serves
 * as the data storage access handler while that user exists. init loads the file. login opens the
 * login dialog, whose loop calls unlock to check a passphrase and give the user its key.
 * createUser, updateUser and removeUser change the user and mark it modified, then save it,
 * refresh VaultUserStore and re-encrypt the stored entries. Principal lookups fall back to
 * VaultAccessHandler, whose vault key salt is also used to derive user keys, so that handler must
 * be initialized first.
 */
package io.miraria.ext.auth.vault;

import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppCache;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.prefs.DataStorageAccessType;
import io.miraria.app.secret.DataStorageAccessHandler;
import io.miraria.app.secret.DataStorageEncryptionKey;
import io.miraria.app.secret.EncryptionPrincipal;
import io.miraria.app.secret.EncryptionToken;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.util.AesSecretValue;
import io.miraria.core.SecretValue;
import io.miraria.ext.auth.AuthJsonMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.crypto.SecretKey;

public final class UserAccessHandler implements DataStorageAccessHandler {

    /**
     * The only user, or null when storage is protected by the vault key alone; isAccessible,
     * getType and the principal methods all branch on it.
     */
    private VaultUser user;
    /**
     * Set by each change to user and checked by save, so user.json is written or deleted only
     * after a change.
     */
    private boolean modified;

    private static final UserAccessHandler INSTANCE = new UserAccessHandler();

    public static UserAccessHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Returns false when user.json is absent, leaving user null. A parse failure, including a null
     * result, is rethrown as an IOException naming the file. On success the user store is
     * refreshed so the list shows the loaded user.
     */
    @Override
    public final boolean init() throws IOException {
        var dir = DataStorage.getStorageDirectory();
        var file = dir.resolve("user.json");

        var dirExists = Files.exists(file);
        if (!dirExists) {
            return false;
        }

        try {
            var mapper = AuthJsonMapper.getMapper();
            var obj = mapper.readValue(file.toFile(), VaultUser.class);
            if (obj == null) {
                throw new IOException("Unable to read users file json");
            }

            user = obj;
        } catch (IOException ex) {
            throw new IOException("Unable to read vault users file " + file + ". Is it corrupted?", ex);
        }

        VaultUserStore.getInstance().refresh();
        return true;
    }

    @Override
    public final void save() {
        if (!modified) {
            return;
        }

        var directory = DataStorage.getStorageDirectory();
        var file = directory.resolve("user.json");
        // No user and no file means the removal is already on disk, so there is nothing to delete.
        if (user == null && !Files.exists(file)) {
            return;
        }

        try {
            // A null user means it was removed, so the file is deleted rather than written.
            if (user == null) {
                Files.deleteIfExists(file);
                return;
            }

            Files.createDirectories(file.getParent());
            var mapper = AuthJsonMapper.getMapper();
            mapper.writeValue(file.toFile(), user);
            // Reached only after writeValue returns, so a failed write keeps the flag set and a
            // later save tries again. IO errors are reported through ErrorEventFactory instead of
            // thrown.
            modified = false;
        } catch (IOException ex) {
            ErrorEventFactory.fromThrowable(ex).handle();
        }
    }

    @Override
    public final void login() {
        if (user == null) {
            return;
        }

        // When a password manager is configured but no entry key has been cached yet, a one-time
        // hint is shown; the flag stored in AppCache keeps it from appearing on later logins.
        if (AppPrefs.get().passwordManager().getValue() != null) {
            var stored = AppCache.getNonNull("vaultPasswordManagerKey", String.class, () -> null);
            var shown = AppCache.getBoolean("userLoginPasswordManagerDialogShown", false);
            if (stored == null && !shown) {
                var modal = ModalOverlay.of(
                        "userLoginPasswordManagerDialogTitle",
                        AppDialog.dialogTextKey("userLoginPasswordManagerDialogContent"));
                modal.addButton(ModalButton.ok());
                modal.showAndWait();
                AppCache.update("userLoginPasswordManagerDialogShown", true);
            }
        }

        // Blocks in the dialog's loop until unlock succeeds or the application is halted.
        UserLoginDialog.showLoginDialog(user.getName());
    }

    @Override
    public final EncryptionPrincipal getFallbackPrincipal() {
        return VaultAccessHandler.getInstance().getEncryptAllPrincipal();
    }

    @Override
    public final boolean isAccessRestricted() {
        return user != null;
    }

    @Override
    public final boolean isAccessSubRestricted() {
        return false;
    }

    @Override
    public final boolean isAccessible() {
        // With no user nothing is locked; with a user the result is the user's own isAccessible.
        return user == null || user.isAccessible();
    }

    /**
     * Derives a key from the passphrase and the vault key's salt and tries it on the stored token.
     * The passphrase is right when the token decodes to the same fixed text that createUser and
     * updateUser encrypt. Only then is the key set on the user, which lets getEncryptAllPrincipal
     * switch to it.
     */
    public final boolean unlock(SecretValue pass) {
        var vaultKey = VaultAccessHandler.getInstance().getVaultKey();
        var key = DataStorageEncryptionKey.getEncryptedKey(pass.getSecret(), vaultKey.getSalt());
        boolean valid = user.getEncryptionToken().decode(key).equals("miraria");
        if (!valid) {
            return false;
        }

        user.setEncryptionKey(key);
        return true;
    }

    @Override
    public final DataStorageAccessType getType() {
        return user != null ? DataStorageAccessType.USER : DataStorageAccessType.VAULT;
    }

    @Override
    public final Optional<EncryptionPrincipal> getEncryptionPrincipal(UUID uuid) {
        // A UUID or name that is not the user's is passed on to the vault handler, which matches
        // only the vault principal.
        if (user != null && uuid.equals(user.getUuid())) {
            return Optional.of(user);
        }

        return VaultAccessHandler.getInstance().getEncryptionPrincipal(uuid);
    }

    @Override
    public final Optional<EncryptionPrincipal> getEncryptionPrincipal(String name) {
        if (user != null && name.equals(user.getName())) {
            return Optional.of(user);
        }

        return VaultAccessHandler.getInstance().getEncryptionPrincipal(name);
    }

    @Override
    public final Set<EncryptionPrincipal> getCurrentEncryptionPrincipals() {
        // Only one principal is current: the one getEncryptAllPrincipal picks.
        return treeSet(getEncryptAllPrincipal());
    }

    @Override
    public final Set<EncryptionPrincipal> getAllEncryptionPrincipals() {
        // The vault principal is included even when a user exists.
        return user != null
                ? treeSet(user, VaultAccessHandler.getInstance().getEncryptAllPrincipal())
                : treeSet(VaultAccessHandler.getInstance().getEncryptAllPrincipal());
    }

    @Override
    public final EncryptionPrincipal getEncryptAllPrincipal() {
        // New data is encrypted for the user only once the user is accessible; before that, or
        // with no user, the vault principal is used.
        return user != null && user.isAccessible()
                ? user
                : VaultAccessHandler.getInstance().getEncryptAllPrincipal();
    }

    /**
     * Returns false for a null argument, for the name vault, which the vault principal uses, or
     * when a user already exists, since only one is kept. Otherwise it makes a random UUID and
     * derives the key. It stores the fixed text, encrypted with that key, as the token that unlock
     * checks later, and builds the user already holding its key. The handler is switched to this
     * one before saving; then the store entries are re-encrypted and the data storage saved.
     */
    public final boolean createUser(String name, SecretValue pass) {
        if (name == null || pass == null) {
            return false;
        }

        if (name.equals("vault")) {
            return false;
        }

        if (user != null) {
            return false;
        }

        var uuid = UUID.randomUUID();
        var key = deriveKey(pass);
        var secretValue = AesSecretValue.encrypt("miraria".toCharArray(), key);
        var token = EncryptionToken.builder()
                .token(secretValue.getEncryptedValue())
                .build();
        user = new VaultUser(uuid, name, token, key);
        modified = true;

        VaultUserStore.getInstance().refresh();
        AccessManager.getCurrent().setHandler(this);
        save();
        DataStorage.get().refreshStoreEntriesEncryption();
        DataStorage.get().save(false, true);
        return true;
    }

    /**
     * Fails when no principal matches the UUID or when an argument is null. The replacement keeps
     * the current user's UUID and gets a fresh token and key from the new passphrase. It then
     * follows the same save and re-encrypt steps as createUser.
     */
    public final boolean updateUser(UUID uuid, String name, SecretValue pass) {
        var existing = getEncryptionPrincipal(uuid);
        if (existing.isEmpty()) {
            return false;
        }

        if (name == null || pass == null) {
            return false;
        }

        var key = deriveKey(pass);
        var secretValue = AesSecretValue.encrypt("miraria".toCharArray(), key);
        var token = EncryptionToken.builder()
                .token(secretValue.getEncryptedValue())
                .build();
        user = new VaultUser(user.getUuid(), name, token, key);
        modified = true;

        VaultUserStore.getInstance().refresh();
        save();
        DataStorage.get().refreshStoreEntriesEncryption();
        DataStorage.get().save(false, true);
        return true;
    }

    /**
     * Ignores any user other than the current one. Clearing the user and marking it modified makes
     * save delete user.json. Access goes back to VaultAccessHandler before the entries are
     * re-encrypted.
     */
    public final void removeUser(VaultUser t) {
        if (!t.equals(user)) {
            return;
        }

        user = null;
        modified = true;

        VaultUserStore.getInstance().refresh();
        AccessManager.getCurrent().setHandler(VaultAccessHandler.getInstance());
        save();
        DataStorage.get().refreshStoreEntriesEncryption();
        DataStorage.get().save(false, true);
    }

    /**
     * Uses the same derivation as unlock, so a key made here matches the one unlock computes from
     * the same passphrase as long as the vault key salt is unchanged.
     */
    private static SecretKey deriveKey(SecretValue pass) {
        var vaultKey = VaultAccessHandler.getInstance().getVaultKey();
        return DataStorageEncryptionKey.getEncryptedKey(pass.getSecret(), vaultKey.getSalt());
    }

    public final VaultUser getUser() {
        return user;
    }
}
