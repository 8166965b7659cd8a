/*
 * Ordered integration tests of vault users in a fresh data directory under target; each test
 * builds on the state the previous one left. Test 0 checks that plain stored secrets get encrypted
 * at start. Test 1 adds alice and the desktop entry whose UUID the later tests read. Tests 2 and 3
 * restart storage through the login dialogs, and test 4 deletes the user in a child JVM that runs
 * VaultUserDeletion.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.core.AppProperties;
import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.core.window.AppMainWindow;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageUserHandler;
import io.miraria.app.util.LicenseProvider;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.proc.rdp.RdpDirectStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The users of a vault, from the program's start on, in a data directory of their own: a user is added in its dialog,
 * the login at start refuses a wrong passphrase, the stored secrets are encrypted with the user's key and read again
 * after a start, the passphrase is changed in its dialog, and deleting the user restarts the program.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VaultUsersIT {

    /**
     * The same secret VaultUserDeletion looks for in the desktop entry.
     */
    private static final String SECRET = "rdp-s3cret";
    private static Path dataDir;
    /**
     * UUID of the desktop entry added in test 1; storedFile and the later tests need it to be set.
     */
    private static UUID desktop;

    @BeforeAll
    static void start() throws Exception {
        // The directory is made absolute and set as a system property before startup, so the app
        // and the child JVM of test 4 both use it.
        dataDir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "vault-users").toAbsolutePath();
        System.setProperty("io.miraria.app.dataDir", dataDir.toString());
        AppOperationMode.startup(AppOperationMode.BACKGROUND);
        PlatformThread.startToolkit();
    }

    /**
     * Reads the desktop entry's stored JSON from the storage's stores folder.
     */
    private static String storedFile() throws Exception {
        return Files.readString(dataDir.resolve("storage").resolve("stores").resolve(desktop + ".json"));
    }

    @Test
    @Order(0)
    void secretsWrittenBeforeEncryptionAreEncryptedAtStart() throws Exception {
        var entry = DataStorage.get().addStoreIfNotPresent("old desktop", RdpDirectStore.builder()
                .host("old.test")
                .port(3389)
                .identity(IdentityValue.of(
                        "alice", new SecretInPlaceStrategy(InPlaceSecretValue.of(SECRET)), new NoIdentityStrategy()))
                .build());
        var file = dataDir.resolve("storage").resolve("stores").resolve(entry.getUuid() + ".json");
        var encrypted = Files.readString(file);
        // Before any user exists, the stored secret is encrypted with the vault key.
        assertTrue(encrypted.contains("\"key\" : \"vault\""), encrypted);
        // As an older version wrote it: the secret only Base64 encoded
        var plain = encrypted.replaceAll(
                "\\{\\s*\"encrypted\" : \"[^\"]+\",\\s*\"key\" : \"vault\"\\s*}",
                "{ \"encryptedValue\" : \"" + VaultDialogs.base64(SECRET) + "\" }");
        Files.writeString(file, plain);
        assertTrue(plain.contains(VaultDialogs.base64(SECRET)), plain);

        DataStorage.reset();
        DataStorage.init();
        var rewritten = Files.readString(file);
        assertFalse(rewritten.contains(VaultDialogs.base64(SECRET)), rewritten);
        assertTrue(VaultDialogs.holdsSecret(DataStorage.get().getStoreEntry(entry.getUuid()).getStore(), SECRET));
    }

    @Test
    @Order(1)
    void addingAUserWithAPassphrase() throws Exception {
        // No user exists yet; the three enabled fields take the name, the passphrase and its
        // repeat.
        assertEquals(0, DataStorageUserHandler.getInstance().getUserCount());
        UserAddDialog.showAddDialog();
        var dialog = VaultDialogs.await("Add user", null);
        VaultDialogs.type(dialog, "alice", "correct horse", "correct horse");
        VaultDialogs.press(dialog, "OK");
        // Polls up to 100 times at 100 ms for the user to be added.
        for (int i = 0; i < 100 && VaultUserHandler.current().getUsers().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("alice", DataStorageUserHandler.getInstance().getActiveUser());
        assertNotNull(DataStorageUserHandler.getInstance().getEncryptionKey());
        var users = Files.readString(dataDir.resolve("storage").resolve("users.json"));
        // users.json names alice but does not hold the passphrase as plain text.
        assertTrue(users.contains("alice") && !users.contains("correct horse"), users);

        // A connection's secret is written encrypted with the user's key
        var entry = DataStorage.get().addStoreIfNotPresent("desktop", RdpDirectStore.builder()
                .host("desktop.test")
                .port(3389)
                .identity(IdentityValue.of(
                        "alice", new SecretInPlaceStrategy(InPlaceSecretValue.of(SECRET)), new NoIdentityStrategy()))
                .build());
        desktop = entry.getUuid();
        var stored = storedFile();
        // With a user active, the secret is stored under the user key instead of the vault key.
        assertTrue(stored.contains("\"key\" : \"user\""), stored);
        assertFalse(stored.contains(VaultDialogs.base64(SECRET)), stored);

        // A second user needs the team licence: the add button of the window's vault page offers the upgrade
        AppOperationMode.switchTo(AppOperationMode.GUI);
        // Opens the vault page through its button in the main window and fires the Add user
        // button, found by its accessible text. The upgrade dialog is then found by a label
        // starting with the team feature's display name; both windows are closed and the mode
        // returns to background with still one user.
        PlatformThread.runLaterIfNeededBlocking(
                () -> ((Button) AppMainWindow.get().getStage().getScene().lookup("#vault")).fire());
        var vault = VaultDialogs.await("Vault", null);
        Platform.runLater(() -> ((Button) vault.getScene().getRoot().lookupAll(".button").stream()
                        .filter(b -> "Add user".equals(((Button) b).getAccessibleText()))
                        .findFirst()
                        .orElseThrow())
                .fire());
        var team = LicenseProvider.get().getFeature("team").getDisplayName();
        var upgrade = StandInDaemon.await("the upgrade dialog", () -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().getRoot().lookupAll(".label").stream()
                        .anyMatch(l -> ((Label) l).getText() != null && ((Label) l).getText().startsWith(team)))
                .findFirst());
        PlatformThread.runLaterIfNeededBlocking(() -> {
            ((Stage) upgrade).close();
            vault.close();
        });
        AppOperationMode.switchTo(AppOperationMode.BACKGROUND);
        assertEquals(1, VaultUserHandler.current().getUsers().size());
    }

    @Test
    @Order(2)
    void loginAtStartRefusesAWrongPassphrase() throws Exception {
        // No property logs in by itself: the dialog asks all the same
        System.setProperty("io.miraria.app.devLoginPassword", "correct horse");
        System.setProperty("io.miraria.app.loginPassword", "correct horse");
        assertNull(AppProperties.get().getDevLoginPassword());
        var dialogs = VaultDialogs.restart("wrong horse", "correct horse");
        assertTrue(VaultDialogs.labels(dialogs.get(1)).contains("The passphrase is not correct"));
        assertEquals("alice", DataStorageUserHandler.getInstance().getActiveUser());
        var entry = DataStorage.get().getStoreEntry(desktop);
        assertTrue(VaultDialogs.holdsSecret(entry.getStore(), SECRET));
    }

    @Test
    @Order(3)
    void changingThePassphrase() throws Exception {
        // After OK, polls up to 100 times at 100 ms until the desktop file changes. The restart
        // then refuses the old passphrase and accepts the new one.
        SecretChangeModal.showSecretChangeModal();
        var dialog = VaultDialogs.await("Change passphrase", null);
        VaultDialogs.type(dialog, "battery staple", "battery staple");
        VaultDialogs.press(dialog, "OK");
        var before = storedFile();
        for (int i = 0; i < 100 && storedFile().equals(before); i++) {
            Thread.sleep(100);
        }
        // The old passphrase no longer opens the vault, the new one does, and the secret is read again
        var dialogs = VaultDialogs.restart("correct horse", "battery staple");
        assertTrue(VaultDialogs.labels(dialogs.get(1)).contains("The passphrase is not correct"));
        assertTrue(VaultDialogs.holdsSecret(DataStorage.get().getStoreEntry(desktop).getStore(), SECRET));
    }

    @Test
    @Order(4)
    void deletingTheUserRestartsWithTheVaultKey() throws Exception {
        // The deletion restarts the program, so it runs in a program of its own on the same data directory
        var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        var log = dataDir.resolve("deletion.log").toFile();
        var process = new ProcessBuilder(java, "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                        "-Dio.miraria.app.dataDir=" + dataDir, "-D" + VaultUserDeletion.PASSPHRASE + "=battery staple",
                        VaultUserDeletion.class.getName())
                .redirectErrorStream(true)
                .redirectOutput(log)
                .start();
        // The first process must exit with 0 within 120 seconds. The marker is written by the
        // restarted program, so it is polled for up to 600 times at 100 ms.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        var marker = dataDir.resolve(VaultUserDeletion.RESTARTED);
        for (int i = 0; i < 600 && !Files.exists(marker); i++) {
            Thread.sleep(100);
        }
        assertEquals("users=0 secret=true", Files.readString(marker).strip(), Files.readString(log.toPath()));

        // After the deletion the secret is stored under the vault key again, and users.json is an
        // empty array once whitespace is stripped.
        var stored = storedFile();
        assertTrue(stored.contains("\"key\" : \"vault\""), stored);
        assertEquals("[]", Files.readString(dataDir.resolve("storage").resolve("users.json")).replaceAll("\\s", ""));
    }
}
