/*
 * Commits a vault version of 99.0.0 to a fresh bare origin, points a new data directory at it and
 * starts the app with its window in a second thread. The test waits for the error dialog, checks
 * that the start is blocked and no window shows, presses the button that turns the git vault off,
 * and then checks that the window appears, that a new entry is not pushed and that the remote's
 * version file is unchanged.
 */
package io.miraria.ext.proc.git;

import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.core.window.AppMainWindow;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStorage;
import io.miraria.ext.proc.env.ShellEnvironmentStore;
import io.miraria.ext.proc.user.VaultDialogs;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import static io.miraria.ext.proc.git.GitStorageSyncIT.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A start with the window on a data directory whose git remote was written by a newer major version.
 */
class GitVaultVersionIT {

    @AfterAll
    static void stop() {
        AppOperationMode.shutdown();
    }

    @Test
    void newerRemoteIsRefusedBeforeTheWindowAndKeptAsItIs() throws Exception {
        // The path is made absolute because it ends up in the preferences and in the dataDir
        // system property.
        var dir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "git-version").toAbsolutePath();
        var origin = dir.resolve("origin.git");
        run(dir, "git", "init", "-q", "--bare", "-b", "main", origin.toString());
        GitStorageSyncIT.commitTo(origin, "vaultversion", "99.0.0");
        var dataDir = dir.resolve("data");
        GitStorageSyncIT.enableSync(dataDir, origin);
        System.setProperty("io.miraria.app.dataDir", dataDir.toString());

        // The start runs on its own thread because it stays blocked until the dialog is answered;
        // the checked exception is wrapped since a Runnable cannot throw it.
        var start = Thread.ofPlatform().start(() -> {
            try {
                StandInDaemon.startIn("gui");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        var error = StandInDaemon.await("the error dialog", () -> StandInDaemon.dialog("Error"));
        assertTrue(VaultDialogs.hasButton(error, "Disable git vault for now"));
        // A thread still alive here shows the start waits on the dialog instead of going on.
        assertTrue(start.isAlive());
        assertFalse(AppMainWindow.isShowing());
        VaultDialogs.press(error, "Disable git vault for now");
        start.join(60_000);
        assertTrue(AppMainWindow.isShowing());

        // The session's changes stay local, and the newer version stays in the remote
        var kept = DataStorage.get().addStoreIfNotPresent("kept local", ShellEnvironmentStore.builder()
                .host(DataStorage.get().local().ref())
                .shell(ShellDialects.SH)
                .build());
        // pushed polls for about 15 seconds before returning false, so this assertion waits that
        // long.
        assertFalse(GitStorageSyncIT.pushed(origin, kept.getUuid()));
        // The file was written without a newline, so git show prints exactly the committed
        // version.
        assertEquals("99.0.0", run(dir, "git", "--git-dir=" + origin, "show", "main:vaultversion"));
    }
}
