/*
 * Manages vault roles as the data storage access handler. init loads roles.json from the storage
 * directory and the enabled role UUIDs from the app cache. login unlocks each enabled role by
 * deriving a key from the secret its auth method returns. addRole, updateRole and deleteRole
 * change the in-memory sets, mark them changed, persist them through save and refill
 * RoleListState. Whenever roles exist, one of them must be named "all". Principal lookups fall
 * back to VaultAccessHandler when no role matches.
 */
package io.miraria.ext.auth.vault;

import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppCache;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.mode.AppOperationMode;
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
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.core.SecretValue;
import io.miraria.ext.auth.AuthJsonMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.SecretKey;

import lombok.Getter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.type.TypeFactory;

public final class RoleManager implements DataStorageAccessHandler {

    private static final RoleManager INSTANCE = new RoleManager();

    public static RoleManager getInstance() {
        return INSTANCE;
    }

    /**
     * Roles that currently hold an encryption key. Entries are added by login and addRole, and
     * removed by deleteRole.
     */
    @Getter
    private Set<Role> unlockedRoles;

    /**
     * Every known role. This set and the other two are created in init, so init must run before
     * any other method.
     */
    @Getter
    private Set<Role> roles;

    /**
     * Roles that login tries to unlock. The "all" role is added on load and cannot be disabled.
     */
    @Getter
    private Set<Role> enabledRoles;

    /**
     * Set by every mutation. save does nothing while it is false.
     */
    private boolean changed;

    @Override
    public boolean init() throws IOException {
        var path = DataStorage.getStorageDirectory().resolve("roles.json");
        var exists = Files.exists(path);
        // All three sets are ordered and deduplicated by UUID alone. A second role with the same
        // UUID is dropped by addAll.
        roles = new TreeSet<>(Comparator.comparing(Role::getUuid));
        unlockedRoles = new TreeSet<>(Comparator.comparing(Role::getUuid));
        enabledRoles = new TreeSet<>(Comparator.comparing(Role::getUuid));
        // Without a file, the sets stay empty and init reports false.
        if (!exists) {
            return false;
        }

        try {
            var mapper = AuthJsonMapper.getMapper();
            var list = mapper.readValue(path.toFile(), new TypeReference<ArrayList<Role>>() {});
            if (list == null) {
                throw new IOException("Unable to read roles file json");
            }

            // Nulls are rejected before addAll, because the UUID comparator would fail on a null
            // entry.
            if (list.contains(null)) {
                throw new IOException("Roles list contains null entry");
            }

            roles.addAll(list);

            if (roles.stream().anyMatch(role -> role == null)) {
                throw new IOException("Roles list contains null entry");
            }

            if (roles.stream().noneMatch(role -> role.getName().equals("all"))) {
                throw new IOException("Missing role: all");
            }

            if (roles.stream().anyMatch(role -> role.getAuthMethod() == null)) {
                throw new IOException("Roles list contains invalid authentication data");
            }

            // Enabled roles are kept in the app cache as a UUID list, not in roles.json. An absent
            // entry yields an empty list, so only "all" ends up enabled.
            List<UUID> enabledUserUuids = AppCache.getNonNull(
                    "enabledRoles",
                    TypeFactory.createDefaultInstance().constructType(new TypeReference<ArrayList<UUID>>() {}),
                    () -> List.of());
            enabledRoles.addAll(roles.stream()
                    .filter(role -> enabledUserUuids.contains(role.getUuid()))
                    .toList());
            // The all role is always enabled
            enabledRoles.add(getAllRole());
        } catch (IOException ex) {
            // Every read or validation failure above is rethrown with the file path attached.
            throw new IOException("Unable to read vault roles file " + path + ". Is it corrupted?", ex);
        }

        RoleListState.getInstance().refreshRoles();
        return true;
    }

    @Override
    public void save() {
        if (!changed) {
            return;
        }

        try {
            var directory = DataStorage.getStorageDirectory();
            var path = directory.resolve("roles.json");
            // With no roles left, the file is deleted instead of an empty list being written.
            if (roles.size() == 0) {
                Files.deleteIfExists(path);
                return;
            }

            var mapper = AuthJsonMapper.getMapper();
            Files.createDirectories(path.getParent());
            mapper.writeValue(path.toFile(), roles);
            AppCache.update(
                    "enabledRoles",
                    enabledRoles.stream().map(role -> role.getUuid()).toList());
            // The flag is cleared only after both writes succeed. On an IOException the error is
            // reported and the flag stays set, so the next save tries again.
            changed = false;
        } catch (IOException ex) {
            ErrorEventFactory.fromThrowable(ex).handle();
        }
    }

    public void setRoleEnabled(Role role, boolean enabled) {
        // getAllRole throws when no "all" role exists, so this needs a loaded role set.
        if (role.equals(getAllRole())) {
            return;
        }

        if (enabled) {
            enabledRoles.add(role);
        } else {
            enabledRoles.remove(role);
        }
        changed = true;

        // A change made after startup flags a restart, since enabled roles are only unlocked
        // during login.
        if (!AppOperationMode.isInStartup()) {
            AppPrefs.get().getRequiresRestart().set(true);
        }
    }

    @Override
    public void login() {
        if (roles.size() == 0) {
            return;
        }

        // With several roles and no team feature, the license error is reported and no role is
        // unlocked.
        if (roles.size() > 1 && !LicenseProvider.get().getFeature("team").isSupported()) {
            try {
                LicenseProvider.get().getFeature("team").throwIfUnsupported();
            } catch (LicenseRequiredException e) {
                ErrorEventFactory.fromThrowable(e).handle();
            }
            return;
        }

        // The loop runs over a sorted copy, so a "disableRole" choice that removes a role from
        // enabledRoles does not change which roles are visited.
        var list = enabledRoles.stream()
                .sorted(Comparator.comparing(roleX -> roleX.getCreated() != null ? roleX.getCreated() : Instant.EPOCH))
                .toList();
        for (var r : list) {
            // Repeats for one role until it unlocks or the user picks something other than retry.
            // An empty secret or an exception both fall through to the failure dialog.
            while (true) {
                try {
                    var secret = r.getAuthMethod().unlock();
                    if (secret.isPresent()) {
                        var key = deriveKey(secret.get());
                        r.setEncryptionKey(key);
                        unlockedRoles.add(r);
                        break;
                    }
                } catch (Exception ex) {
                    ErrorEventFactory.fromThrowable(ex).description("Unlock for role " + r.getName() + " failed").handle();
                }

                var retry = new AtomicBoolean(false);
                var skipAll = new AtomicBoolean(false);
                var modal = ModalOverlay.of(
                        "roleUnlockFailedTitle",
                        AppDialog.dialogText(AppI18n.observable("roleUnlockFailedContent", r.getName()))
                                .prefWidth(700));
                // Skip all is offered only with several roles. Skip is not offered for "all".
                // Disable is offered only once "all" is unlocked and the failing role is a
                // different one.
                if (roles.size() > 1) {
                    modal.addButton(new ModalButton("skipAllRoles", () -> skipAll.set(true), true, false));
                }
                if (!getAllRole().equals(r)) {
                    modal.addButton(new ModalButton("skipRole", null, true, false));
                }
                if (unlockedRoles.contains(getAllRole()) && !getAllRole().equals(r)) {
                    modal.addButton(new ModalButton("disableRole", () -> {
                        setRoleEnabled(r, false);
                    }, true, false));
                }
                modal.addButton(new ModalButton("retry", () -> retry.set(true), true, true));
                AppDialog.showAndWait(modal);

                // Skipping all leaves this role and every later role locked.
                if (skipAll.get()) {
                    return;
                }

                // Skip, disable or closing the dialog without retry moves on to the next role.
                if (!retry.get()) {
                    break;
                }
            }
        }
    }

    @Override
    public EncryptionPrincipal getFallbackPrincipal() {
        return VaultAccessHandler.getInstance().getEncryptAllPrincipal();
    }

    /**
     * Access is restricted as soon as any role exists, and sub-restricted when there is more than
     * one.
     */
    @Override
    public boolean isAccessRestricted() {
        return !roles.isEmpty();
    }

    @Override
    public boolean isAccessSubRestricted() {
        return roles.size() > 1;
    }

    @Override
    public boolean isAccessible() {
        // With no roles this is true. Otherwise it depends only on whether the "all" role holds a
        // key.
        return roles.isEmpty() || roles.stream()
                .filter(role -> role.getName().equals("all"))
                .anyMatch(role -> role.isAccessible());
    }

    @Override
    public DataStorageAccessType getType() {
        return !roles.isEmpty() ? DataStorageAccessType.ROLE : DataStorageAccessType.VAULT;
    }

    @Override
    public Optional<EncryptionPrincipal> getEncryptionPrincipal(UUID uuid) {
        // Roles are searched by UUID first. VaultAccessHandler is asked only when no role matches.
        return roles.stream()
                .filter(role -> role.getUuid().equals(uuid))
                .map(r -> (EncryptionPrincipal) r)
                .findFirst()
                .or(() -> VaultAccessHandler.getInstance().getEncryptionPrincipal(uuid));
    }

    @Override
    public Optional<EncryptionPrincipal> getEncryptionPrincipal(String name) {
        return roles.stream()
                .filter(role -> role.getName().equals(name))
                .map(r -> (EncryptionPrincipal) r)
                .findFirst()
                .or(() -> VaultAccessHandler.getInstance().getEncryptionPrincipal(name));
    }

    @Override
    public Set<EncryptionPrincipal> getCurrentEncryptionPrincipals() {
        // Unlocked roles are the current principals. When none is unlocked, the vault handler's
        // encrypt-all principal is used instead.
        var r = unlockedRoles.stream().map(role -> (EncryptionPrincipal) role).collect(Collectors.toSet());
        if (!r.isEmpty()) {
            return r;
        }

        return treeSet(VaultAccessHandler.getInstance().getEncryptAllPrincipal());
    }

    @Override
    public Set<EncryptionPrincipal> getAllEncryptionPrincipals() {
        // The vault handler's encrypt-all principal is included alongside every role.
        return treeSet(Stream.concat(
                        roles.stream().map(role -> (EncryptionPrincipal) role),
                        Stream.of(VaultAccessHandler.getInstance().getEncryptAllPrincipal()))
                .collect(Collectors.toSet()));
    }

    @Override
    public EncryptionPrincipal getEncryptAllPrincipal() {
        // The "all" role serves as the encrypt-all principal, with the vault handler's principal
        // as the fallback when no roles exist.
        return roles.stream()
                .filter(role -> role.getName().equals("all"))
                .map(role -> (EncryptionPrincipal) role)
                .findFirst()
                .orElse(VaultAccessHandler.getInstance().getEncryptAllPrincipal());
    }

    private Role getAllRole() {
        return roles.stream().filter(role -> role.getName().equals("all")).findFirst().orElseThrow();
    }

    public boolean addRole(String name, VaultAuthMethod authMethod) {
        if (name == null || name.isBlank() || authMethod == null) {
            return false;
        }

        // "vault" is never accepted, and "all" is accepted only while there are no roles.
        if (name.equals("vault")) {
            return false;
        }

        if (!roles.isEmpty() && name.equals("all")) {
            return false;
        }

        SecretValue password;
        try {
            // A failing auth method is reported and the role is not created.
            password = authMethod.retrieveInitial();
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).handle();
            return false;
        }

        var uuid = UUID.randomUUID();
        // The key comes from the secret plus the vault key's salt. The token stored with the role
        // is a fixed text encrypted with that key.
        var key = deriveKey(password);
        var encrypted = AesSecretValue.encrypt("miraria".toCharArray(), key);
        var token = EncryptionToken.builder().token(encrypted.getEncryptedValue()).build();
        var role = new Role(uuid, name, Instant.now(), token, authMethod, key);
        roles.add(role);
        // A new role is unlocked and enabled at once, and save writes it immediately because
        // changed is now set.
        unlockedRoles.add(role);
        enabledRoles.add(role);
        changed = true;

        RoleListState.getInstance().refreshRoles();
        save();

        // Creating "all" switches the access manager to this handler, then re-encrypts and saves
        // the store entries.
        if (name.equals("all")) {
            AccessManager.getCurrent().setHandler(this);
            DataStorage.get().refreshStoreEntriesEncryption();
            DataStorage.get().save(false, true);
        }
        return true;
    }

    public boolean updateRole(UUID uuid, String name, VaultAuthMethod authMethod) {
        // Lookup goes through getEncryptionPrincipal, so a UUID unknown to the roles is also
        // checked against the vault handler.
        var user = getEncryptionPrincipal(uuid);
        if (user.isEmpty()) {
            return false;
        }

        var role = (Role) user.get();
        // The "all" role must keep its name, and other roles may not take "all" or "vault".
        if (role.isAll() && !name.equals("all")) {
            return false;
        }

        if (name == null || authMethod == null) {
            return false;
        }

        if (!role.isAll() && (name.equals("all") || name.equals("vault"))) {
            return false;
        }

        SecretValue password;
        try {
            password = authMethod.retrieveInitial();
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).handle();
            return false;
        }

        // A new key and token are derived on every update, even one that changes only the name,
        // and the store entries are then re-encrypted and saved.
        var key = deriveKey(password);
        var encrypted = AesSecretValue.encrypt("miraria".toCharArray(), key);
        var token = EncryptionToken.builder().token(encrypted.getEncryptedValue()).build();
        role.setName(name);
        role.setEncryptionKey(key);
        role.setAuthMethod(authMethod);
        role.setEncryptionToken(token);
        changed = true;

        RoleListState.getInstance().refreshRoles();
        save();
        DataStorage.get().refreshStoreEntriesEncryption();
        DataStorage.get().save(false, true);
        return true;
    }

    public void deleteRole(Role role) {
        if (role == null || !roles.contains(role)) {
            return;
        }

        // "all" can be deleted only when it is the last role left.
        if (roles.size() > 1 && role.isAll()) {
            return;
        }

        roles.remove(role);
        unlockedRoles.remove(role);
        enabledRoles.remove(role);
        changed = true;
        RoleListState.getInstance().refreshRoles();

        // Removing the last role hands access back to VaultAccessHandler before save deletes
        // roles.json and the entries are re-encrypted.
        if (roles.isEmpty()) {
            AccessManager.getCurrent().setHandler(VaultAccessHandler.getInstance());
        }

        save();
        var encryptionChanged = DataStorage.get().refreshStoreEntriesEncryption();
        DataStorage.get().save(false, true);
        // Content is reloaded only when re-encryption reports a change.
        if (encryptionChanged) {
            DataStorage.get().reloadContent();
        }
    }

    /**
     * Every role uses the vault key's salt, so a role's key depends only on its secret and that
     * salt.
     */
    private static SecretKey deriveKey(SecretValue password) {
        var vaultKey = VaultAccessHandler.getInstance().getVaultKey();
        return DataStorageEncryptionKey.getEncryptedKey(password.getSecret(), vaultKey.getSalt());
    }
}
