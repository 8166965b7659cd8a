/*
 * Starts a container through the container command, scans the local entry with
 * AppleContainerScanProvider and keeps the Apple container install it adds. The single test finds
 * the container under that install and checks it is running. It then checks that the stop action
 * changes what the container command reports and that after the start action the container's shell
 * runs commands. stop deletes the install entry before the app shuts down.
 */
package io.miraria.ext.proc.applecontainer;

import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.ext.base.store.StoreStartActionProvider;
import io.miraria.ext.base.store.StoreStopActionProvider;

import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Apple containers of the local machine, through the {@code container} stand-in of {@code stubs/bin}.
 */
class AppleContainerIT {

    /**
     * A random eight-character suffix keeps the container name unique, so containers from earlier
     * runs cannot match.
     */
    private static final String NAME = "miraria-" + UUID.randomUUID().toString().substring(0, 8);
    private static DataStoreEntry install;

    @BeforeAll
    static void start() throws Exception {
        // Started before the first container command runs.
        StandInDaemon.start("container");
        LocalShell.getShell().command("container run -d --name " + NAME + " alpine").execute();

        // The scan offers Apple containers on macOS only; elsewhere the install is added as the scan would add it
        var local = DataStorage.get().local();
        new AppleContainerScanProvider().scan(local, LocalShell.getShell());
        // Setup fails here if the scan added no Apple container install.
        install = DataStorage.get().getStoreChildren(local).stream()
                .filter(e -> e.getStore() instanceof AppleContainerInstallStore)
                .findFirst()
                .orElseThrow();
    }

    @AfterAll
    static void stop() throws Exception {
        DataStorage.get().deleteStoreEntry(install);
        AppOperationMode.shutdown();
    }

    private static String engineState() throws Exception {
        return LocalShell.getShell().command("container ls -a --format json").readStdoutOrThrow();
    }

    @Test
    void containersAreListedStoppedStartedAndOpened() throws Exception {
        var entry = DataStorage.get().getStoreChildren(install).stream()
                .filter(e -> e.getName().equals(NAME))
                .findFirst()
                .orElseThrow();
        // asNeeded gives the entry's store as the declared type.
        AppleContainerStore store = entry.getStore().asNeeded();
        assertEquals(Boolean.TRUE, store.getState().getRunning());

        new StoreStopActionProvider().createAction(entry.ref()).executeSync();
        // This is a plain substring match on the engine's JSON, so key order and spacing must
        // match exactly; the message shows the whole listing.
        assertTrue(engineState().contains("{\"status\": \"stopped\", \"configuration\": {\"id\": \"" + NAME + "\""), engineState());

        new StoreStartActionProvider().createAction(entry.ref()).executeSync();
        // The shell is opened only after the start action; the product 42 is worked out inside the
        // container's shell, so it appears only in the output.
        try (var sc = entry.<ShellStore>ref().getStore().standaloneControl().start()) {
            assertEquals("42", sc.command("echo $((6*7))").readStdoutOrThrow());
        }
    }
}
