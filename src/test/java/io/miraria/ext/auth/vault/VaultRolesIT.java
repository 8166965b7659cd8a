/*
 * Ordered tests share static state: the data directory, the directory of secret files and the UUID
 * of a remote desktop entry made in the second test, which the tests after it read. The password
 * manager command, saved once through the main window's vault page, is cat of a file under the
 * secrets directory named by $KEY, so a role's key names the file holding its secret. The restart
 * helper resets the preferences and then the storage, the way a new start reads them. Each test
 * expects the roles and files the tests before it left.
 */
package io.miraria.ext.auth.vault;

import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.core.window.AppMainWindow;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.prefs.DataStorageAccessType;
import io.miraria.app.secret.DataStorageAccessHandler;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.proc.rdp.RdpDirectStore;
import io.miraria.ext.proc.user.VaultDialogs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The roles of a team vault, in a data directory of their own, whose secrets a password manager command gives: a
 * role is created, edited and deleted, the vault's secrets are encrypted for the role all and read after a start,
 * and access is checked as the code has it (the role list's add button and two roles need the team licence).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VaultRolesIT {

    private static final String SECRET = "role-s3cret";
    private static Path dataDir;
    private static Path secrets;
    /**
     * Set by the second test and read by the tests after it, which is why the methods run in
     * order.
     */
    private static UUID desktop;

    @BeforeAll
    static void start() throws Exception {
        dataDir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "vault-roles").toAbsolutePath();
        secrets = Files.createDirectories(dataDir.resolve("password-manager"));
        // Each file is the secret of the role whose key is its name.
        Files.writeString(secrets.resolve("all"), "team secret\n");
        Files.writeString(secrets.resolve("ops"), "ops secret\n");
        System.setProperty("io.miraria.app.dataDir", dataDir.toString());
        AppOperationMode.startup(AppOperationMode.BACKGROUND);
        // The password manager command is saved in the window's vault page
        AppOperationMode.switchTo(AppOperationMode.GUI);
        // Fires the window's vault button on the JavaFX thread and waits until that has run.
        PlatformThread.runLaterIfNeededBlocking(
                () -> ((Button) AppMainWindow.get().getStage().getScene().lookup("#vault")).fire());
        var vault = VaultDialogs.await("Vault", null);
        // Finds the command's text field by its accessible text, not by its position in the page.
        PlatformThread.runLaterIfNeededBlocking(() -> ((TextField) vault.getScene().getRoot().lookupAll(".text-field")
                        .stream()
                        .filter(f -> "Password manager".equals(((TextField) f).getAccessibleText()))
                        .findFirst()
                        .orElseThrow())
                .setText("cat " + secrets + "/$KEY"));
        VaultDialogs.press(vault, "Save");
        PlatformThread.runLaterIfNeededBlocking(vault::close);
        // Back to background mode once the command is saved, so the tests run without the window.
        AppOperationMode.switchTo(AppOperationMode.BACKGROUND);
    }

    private static VaultAuthMethod.PasswordManagerKey key(String key) {
        return VaultAuthMethod.PasswordManagerKey.builder().key(key).build();
    }

    /**
     * Throws if no role has that name, failing the test.
     */
    private static Role role(String name) {
        return RoleManager.getInstance().getRoles().stream()
                .filter(r -> r.getName().equals(name))
                .findFirst()
                .orElseThrow();
    }

    private static String storedFile() throws Exception {
        return Files.readString(dataDir.resolve("storage").resolve("stores").resolve(desktop + ".json"));
    }

    private static void restart() {
        // Preferences are read before the storage, so that storage init finds the saved password
        // manager command when it unlocks the roles.
        AppPrefs.reset();
        AppPrefs.init();
        DataStorage.reset();
        DataStorage.init();
    }

    @Test
    @Order(1)
    void addingARoleInTheWindowNeedsTheTeamLicence() {
        // Collects what the handler throws on the JavaFX thread, so the test thread can assert on
        // it.
        var refused = new AtomicReference<Throwable>();
        PlatformThread.runLaterIfNeededBlocking(() -> {
            var list = new RoleListComp().build();
            var add = list.lookupAll(".button").stream()
                    .filter(b -> "Add role".equals(((Button) b).getAccessibleText()))
                    .map(b -> (Button) b)
                    .findFirst()
                    .orElseThrow();
            try {
                // Calling the handler directly, rather than firing the button, lets its exception
                // reach the catch below.
                add.getOnAction().handle(new ActionEvent());
            } catch (Throwable t) {
                refused.set(t);
            }
        });
        assertInstanceOf(LicenseRequiredException.class, refused.get());
        assertTrue(RoleManager.getInstance().getRoles().isEmpty());
    }

    @Test
    @Order(2)
    void creatingTheRoleAllEncryptsTheVaultForIt() throws Exception {
        // Adding through the manager is accepted here, where the window's button was refused; the
        // role all makes the role manager the access handler.
        assertTrue(RoleManager.getInstance().addRole("all", key("all")));
        assertSame(RoleManager.getInstance(), AccessManager.getCurrent().getHandler());
        assertEquals(DataStorageAccessType.ROLE, DataStorageAccessHandler.getInstance().getType());
        var entry = DataStorage.get().addStoreIfNotPresent("desktop", RdpDirectStore.builder()
                .host("desktop.test")
                .port(3389)
                .identity(IdentityValue.of(
                        "bob", new SecretInPlaceStrategy(InPlaceSecretValue.of(SECRET)), new NoIdentityStrategy()))
                .build());
        desktop = entry.getUuid();
        var stored = storedFile();
        // The key field names the role's UUID, and the Base64 form of the plain password doesn't
        // occur, so the secret is encrypted rather than only encoded.
        assertTrue(stored.contains("\"key\" : \"" + role("all").getUuid() + "\""), stored);
        assertFalse(stored.contains(VaultDialogs.base64(SECRET)), stored);

        // At start the role is unlocked with its secret from the password manager
        restart();
        // The role is unlocked at start by reading the file all through the command.
        assertTrue(role("all").isAccessible());
        assertTrue(VaultDialogs.holdsSecret(DataStorage.get().getStoreEntry(desktop).getStore(), SECRET));
    }

    @Test
    @Order(3)
    void editingARoleTakesItsNewSecret() throws Exception {
        // The new secret is put in place before the role is pointed at it.
        Files.writeString(secrets.resolve("all2"), "new team secret\n");
        assertTrue(RoleManager.getInstance().updateRole(role("all").getUuid(), "all", key("all2")));
        assertEquals("all2", ((VaultAuthMethod.PasswordManagerKey) role("all").getAuthMethod()).getKey());

        // Without its secret the role stays locked at start, until the secret is back and the unlock is retried
        Files.move(secrets.resolve("all2"), secrets.resolve("all2.away"));
        // The restart runs on its own thread because it blocks while the failure dialog is open;
        // its being alive after the dialog appears shows that it waits.
        var start = Thread.ofPlatform().start(VaultRolesIT::restart);
        var failed = VaultDialogs.await("Role not unlocked", null);
        assertTrue(start.isAlive());
        Files.move(secrets.resolve("all2.away"), secrets.resolve("all2"));
        // With the file back, Retry reads the secret and the restart finishes; the join waits at
        // most 60 seconds.
        VaultDialogs.press(failed, "Retry");
        start.join(60_000);
        assertFalse(start.isAlive());
        assertTrue(VaultDialogs.holdsSecret(DataStorage.get().getStoreEntry(desktop).getStore(), SECRET));
    }

    @Test
    @Order(4)
    void assigningAndDeletingASecondRole() throws Exception {
        assertTrue(RoleManager.getInstance().addRole("ops", key("ops")));
        var ops = role("ops");
        // A new name from the edit dialog is kept
        assertTrue(RoleManager.getInstance().updateRole(ops.getUuid(), "dev", key("ops")));
        assertEquals("dev", ops.getName());
        assertTrue(RoleManager.getInstance().updateRole(ops.getUuid(), "ops", key("ops")));
        assertTrue(RoleManager.getInstance().getEnabledRoles().contains(ops));
        // Disabling takes the role out of the enabled list and enabling puts it back; the save
        // then keeps the two-role state on disk.
        RoleManager.getInstance().setRoleEnabled(ops, false);
        assertFalse(RoleManager.getInstance().getEnabledRoles().contains(ops));
        RoleManager.getInstance().setRoleEnabled(ops, true);
        DataStorage.get().save();

        // Two roles need the team licence: without it nothing is unlocked and the vault's connections stay closed
        restart();
        assertFalse(RoleManager.getInstance().isAccessible());
        // The entry isn't loaded, but its file is kept on disk.
        assertTrue(DataStorage.get().getStoreEntryIfPresent(desktop).isEmpty());
        assertTrue(Files.exists(dataDir.resolve("storage").resolve("stores").resolve(desktop + ".json")));

        // With one role left, the vault can be read again without the team licence.
        RoleManager.getInstance().deleteRole(role("ops"));
        assertEquals(1, RoleManager.getInstance().getRoles().size());
        // Deleting the role reads the vault again, and each category is listed once
        var categories = DataStorage.get().getStoreCategories();
        // Each category UUID must occur once after the vault is read again.
        assertEquals(categories.size(), categories.stream().map(c -> c.getUuid()).distinct().count());
        restart();
        // After a further restart the entry decrypts with the remaining role all.
        assertTrue(VaultDialogs.holdsSecret(DataStorage.get().getStoreEntry(desktop).getStore(), SECRET));
    }
}
