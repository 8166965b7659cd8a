/*
 * Program run as a child process by the vault test, in two starts on the same data directory.
 * While users.json names alice, a daemon thread answers the Login dialog with the passphrase from
 * a system property. If the started program still has a user, it removes the current one and
 * returns. A start that finds no user writes a marker with the user count and whether the
 * "desktop" entry holds the secret, then halts with 0.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.storage.DataStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * A start of the program that logs in and deletes its user, which restarts it; the restarted program, which has no
 * user left, writes what it reads of the vault into a file of the data directory.
 */
public final class VaultUserDeletion {

    /**
     * Name of the system property that carries the passphrase.
     */
    static final String PASSPHRASE = "miraria.test.deletion.passphrase";
    /**
     * Name of the marker file in the data directory that the parent test polls for.
     */
    static final String RESTARTED = "deletion-restarted";

    /**
     * Any throwable is printed and the program halts with 1, so the parent sees a non-zero exit.
     */
    public static void main(String[] args) {
        try {
            run();
        } catch (Throwable t) {
            t.printStackTrace();
            AppOperationMode.halt(1);
        }
    }

    private static void run() throws Exception {
        var dataDir = Path.of(System.getProperty("io.miraria.app.dataDir"));
        var users = Files.readString(dataDir.resolve("storage").resolve("users.json"));
        // A plain text search of users.json decides whether a login dialog will come. The
        // answering thread is a daemon, so it cannot keep the JVM alive.
        if (users.contains("alice")) {
            Thread.ofPlatform().daemon().start(() -> {
                try {
                    VaultDialogs.login(System.getProperty(PASSPHRASE));
                } catch (InterruptedException ignored) {
                }
            });
        }
        AppOperationMode.startup(AppOperationMode.BACKGROUND);

        var handler = VaultUserHandler.current();
        if (!handler.getUsers().isEmpty()) {
            // Returns straight after removing the user, so neither the check nor the halt runs in
            // this start.
            handler.removeUser(handler.getCurrentUser());
            return;
        }

        // Stays false when no entry is named desktop.
        var secret = false;
        for (var entry : DataStorage.get().getStoreEntries()) {
            if (entry.getName().equals("desktop")) {
                secret = VaultDialogs.holdsSecret(entry.getStore(), "rdp-s3cret");
            }
        }
        // Writes to a .tmp file and then moves it atomically, so the parent, which polls only for
        // the marker's existence, never reads a half-written file.
        var written = Files.writeString(
                dataDir.resolve(RESTARTED + ".tmp"), "users=" + handler.getUsers().size() + " secret=" + secret);
        Files.move(written, dataDir.resolve(RESTARTED), StandardCopyOption.ATOMIC_MOVE);
        AppOperationMode.halt(0);
    }
}
