/*
 * A single test drives the personal user's life cycle through the dialogs, using the VaultDialogs
 * helpers, against a temporary data directory under target. That directory is set as a system
 * property before the operation mode starts. A remote desktop entry with an inline password is
 * added once. Each later step checks the key field of its stored file, which names whom its
 * secrets are encrypted for. After each restart, holdsSecret checks that the entry still decrypts
 * to the same password.
 */
package io.miraria.ext.auth.vault;

import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.prefs.DataStorageAccessType;
import io.miraria.app.secret.DataStorageAccessHandler;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.proc.rdp.RdpDirectStore;
import io.miraria.ext.proc.user.VaultDialogs;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The personal user of the vault's access handlers, in a data directory of its own: added in its dialog, asked for
 * at start (a wrong passphrase refused), its passphrase changed, and removed, which gives the vault key back.
 */
class VaultPersonalUserIT {

    /**
     * The inline password of the entry, checked after each restart and after the user is removed.
     */
    private static final String SECRET = "personal-s3cret";
    private static Path dataDir;

    @BeforeAll
    static void start() throws Exception {
        dataDir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "vault-personal").toAbsolutePath();
        // Set before startup, so the storage and the user file are created in this directory.
        System.setProperty("io.miraria.app.dataDir", dataDir.toString());
        AppOperationMode.startup(AppOperationMode.BACKGROUND);
        // The toolkit is started so that the dialogs can be shown and driven.
        PlatformThread.startToolkit();
    }

    @Test
    void personalUserLocksTheVault() throws Exception {
        UserEditDialog.showEditDialog(null);
        var dialog = VaultDialogs.await("Add user", null);
        // Fills in the name, the passphrase and its repetition.
        VaultDialogs.type(dialog, "carol", "carol pass", "carol pass");
        VaultDialogs.press(dialog, "Apply");
        // Polls up to 100 times at 100 ms, about 10 seconds, because the handler's type changes
        // only after Apply has been processed.
        for (int i = 0; i < 100 && DataStorageAccessHandler.getInstance().getType() != DataStorageAccessType.USER; i++) {
            Thread.sleep(100);
        }
        assertEquals(DataStorageAccessType.USER, DataStorageAccessHandler.getInstance().getType());
        var user = UserAccessHandler.getInstance().getUser();
        var entry = DataStorage.get().addStoreIfNotPresent("desktop", RdpDirectStore.builder()
                .host("desktop.test")
                .port(3389)
                .identity(IdentityValue.of(
                        "carol", new SecretInPlaceStrategy(InPlaceSecretValue.of(SECRET)), new NoIdentityStrategy()))
                .build());
        var file = dataDir.resolve("storage").resolve("stores").resolve(entry.getUuid() + ".json");
        // The key field holds the user's UUID, showing the entry was encrypted for the personal
        // user; the spacing around the colon matches the pretty-printed file.
        assertTrue(Files.readString(file).contains("\"key\" : \"" + user.getUuid() + "\""));

        // Answers the start's passphrase prompts in order; the second dialog shown carries the
        // refusal of the wrong passphrase.
        var dialogs = VaultDialogs.restart("wrong pass", "carol pass");
        assertTrue(VaultDialogs.labels(dialogs.get(1)).contains("The passphrase is not correct"));
        assertTrue(VaultDialogs.holdsSecret(DataStorage.get().getStoreEntry(entry.getUuid()).getStore(), SECRET));

        var carol = UserAccessHandler.getInstance().getUser();
        // Same name and a new passphrase; true means the change was accepted.
        assertTrue(UserAccessHandler.getInstance().updateUser(carol.getUuid(), "carol", InPlaceSecretValue.of("new pass")));
        // Offers the old passphrase first and the new one second; the check that follows shows the
        // entry can be decrypted again after the start.
        VaultDialogs.restart("carol pass", "new pass");
        assertTrue(VaultDialogs.holdsSecret(DataStorage.get().getStoreEntry(entry.getUuid()).getStore(), SECRET));
        // Renaming keeps the passphrase, and the handler's user then carries the new name.
        assertTrue(UserAccessHandler.getInstance().updateUser(carol.getUuid(), "dave", InPlaceSecretValue.of("new pass")));
        assertEquals("dave", UserAccessHandler.getInstance().getUser().getName());

        // Removing the user deletes user.json and encrypts the entry for the vault key again,
        // which its key field shows.
        UserAccessHandler.getInstance().removeUser(UserAccessHandler.getInstance().getUser());
        assertFalse(Files.exists(dataDir.resolve("storage").resolve("user.json")));
        assertTrue(Files.readString(file).contains("\"key\" : \"vault\""));
        // A fresh init must come up with vault access and decrypt the entry without asking for any
        // passphrase.
        DataStorage.reset();
        DataStorage.init();
        assertEquals(DataStorageAccessType.VAULT, DataStorageAccessHandler.getInstance().getType());
        assertTrue(VaultDialogs.holdsSecret(DataStorage.get().getStoreEntry(entry.getUuid()).getStore(), SECRET));
    }
}
