package io.miraria.ext.proc.teleport;

import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.TerminalInitFunction;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseRequiredException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A Teleport cluster through the {@code tsh} stand-in of {@code stubs/bin}, logged in to the proxy
 * teleport.example, whose one node is the cluster's own server.
 */
class TeleportIT {

    private static DataStoreEntry install;

    @BeforeAll
    static void start() throws Exception {
        StandInDaemon.start("tsh");

        LocalShell.getShell().command("rm -rf \"${TMPDIR:-/tmp}/miraria-tsh\" && tsh login --proxy teleport.example"
                + " --user root").execute();
        var local = DataStorage.get().local();
        new TeleportScanProvider().scan(local, LocalShell.getShell());
        install = DataStorage.get().getStoreChildren(local).stream()
                .filter(e -> e.getStore() instanceof TshInstallStore)
                .findFirst()
                .orElseThrow();
    }

    @AfterAll
    static void stop() throws Exception {
        LocalShell.getShell().command("rm -rf \"${TMPDIR:-/tmp}/miraria-tsh\"").execute();
        DataStorage.get().deleteStoreEntry(install);
        AppOperationMode.shutdown();
    }

    private static DataStoreEntry node() {
        return DataStorage.get().getStoreChildren(install).stream()
                .filter(e -> e.getName().equals("teleport"))
                .findFirst()
                .orElseThrow(() -> new AssertionError(DataStorage.get().getStoreChildren(install).toString()));
    }

    @Test
    void clusterNodesAreListed() {
        TshNodeStore store = node().getStore().asNeeded();
        assertEquals("teleport.example", store.getCluster());
        assertEquals("teleport.example:443", store.getProxy());
    }

    @Test
    void nodeTerminalNeedsALicence() throws Exception {
        try (var sc = node().<ShellStore>ref().getStore().standaloneControl()) {
            var error = assertThrows(Exception.class, () -> sc.prepareIntermediateTerminalOpen(
                    TerminalInitFunction.fixed("true"), TerminalInitScriptConfig.ofName("node"),
                    WorkingDirectoryFunction.none()));
            assertTrue(error instanceof LicenseRequiredException || error.getCause() instanceof LicenseRequiredException,
                    error.toString());
        }
    }
}
