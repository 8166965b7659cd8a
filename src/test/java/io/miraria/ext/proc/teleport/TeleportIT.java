package io.miraria.ext.proc.teleport;

import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.TerminalInitFunction;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.proc.ssh.SshServer;
import io.miraria.ext.proc.tunnel.SshLocalTunnelStore;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A Teleport cluster through the {@code tsh} stand-in of {@code stubs/bin}, logged in to the proxy
 * teleport.example as the test SSH server's user; the test SSH server joined it as the node web and trusts its
 * login.
 */
class TeleportIT {

    /**
     * Install entry the scan adds under the local store; shared by all tests.
     */
    private static DataStoreEntry install;
    /**
     * Test SSH server that node web resolves to; it is closed last in stop.
     */
    private static SshServer server;

    @BeforeAll
    static void start() throws Exception {
        StandInDaemon.start("tsh");
        server = SshServer.start();

        // One-node list whose address is loopback at the server's port, so a connection to node
        // web reaches the test server.
        var node = "[{\"name\": \"web\", \"hostname\": \"web\", \"addr\": \"127.0.0.1:" + server.port + "\"}]";
        LocalShell.getShell().command("rm -rf \"${TMPDIR:-/tmp}/miraria-tsh\" && tsh login --proxy teleport.example"
                + " --user " + SshServer.USER + " && cat \"${TMPDIR:-/tmp}/miraria-tsh/key.pub\" >> '"
                + server.dir.resolve("authorized_keys") + "' && printf '%s' '" + node
                + "' > \"${TMPDIR:-/tmp}/miraria-tsh/nodes.json\"").execute();
        var local = DataStorage.get().local();
        // The scan adds a TshInstallStore under the local store; orElseThrow fails the class if it
        // did not.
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
        server.close();
    }

    /**
     * Finds node web under the install; on a miss the error lists the install's children.
     */
    private static DataStoreEntry node() {
        return DataStorage.get().getStoreChildren(install).stream()
                .filter(e -> e.getName().equals("web"))
                .findFirst()
                .orElseThrow(() -> new AssertionError(DataStorage.get().getStoreChildren(install).toString()));
    }

    @Test
    void clusterNodesAreListed() {
        // The proxy is expected with port 443, although the login named only the host.
        TshNodeStore store = node().getStore().asNeeded();
        assertEquals("teleport.example", store.getCluster());
        assertEquals("teleport.example:443", store.getProxy());
    }

    @Test
    void expiredLoginOpensTheLoginInATerminal() throws Exception {
        PlatformThread.startToolkit();
        var login = new TshLoginActionProvider().createAction(install.ref());
        var before = StandInDaemon.terminals();
        // With a valid login the action must open no terminal. The one-second sleep gives a
        // terminal time to appear before the snapshots are compared.
        login.executeSync();
        Thread.sleep(1000);
        assertEquals(before, StandInDaemon.terminals());

        LocalShell.getShell().command("tsh login --ttl 0").execute();
        try {
            // The install's refresh keeps its nodes and opens the login, as the login action does
            assertFalse(DataStorage.get().refreshChildrenOrThrow(install));
            node();
            closeLoginTerminal(before);
            login.executeSync();
            closeLoginTerminal(before);
        } finally {
            LocalShell.getShell().command("tsh login").execute();
        }
    }

    /**
     * Waits for a live terminal missing from the snapshot and checks that its arguments name
     * "Teleport login". It then destroys it and waits for its exit; because the search skips dead
     * processes, a second call cannot find the same terminal again.
     */
    private static void closeLoginTerminal(List<ProcessHandle> before) throws Exception {
        var terminal = StandInDaemon.await("the login terminal", () -> StandInDaemon.terminals().stream()
                .filter(p -> !before.contains(p) && p.isAlive())
                .findFirst());
        assertTrue(terminal.info().arguments().map(List::of).orElseThrow().contains("Teleport login"));
        terminal.destroy();
        terminal.onExit().get();
    }

    @Test
    void nodeTerminalNeedsALicence() throws Exception {
        try (var sc = node().<ShellStore>ref().getStore().standaloneControl()) {
            // Opening a terminal on the node must be refused with LicenseRequiredException, thrown
            // directly or as the cause; try-with-resources closes the shell control either way.
            var error = assertThrows(Exception.class, () -> sc.prepareIntermediateTerminalOpen(
                    TerminalInitFunction.fixed("true"), TerminalInitScriptConfig.ofName("node"),
                    WorkingDirectoryFunction.none()));
            assertTrue(error instanceof LicenseRequiredException || error.getCause() instanceof LicenseRequiredException,
                    error.toString());
        }
    }

    @Test
    void tunnelToTheNodeForwardsWhileItsSessionRuns() throws Exception {
        // A loopback socket on an ephemeral port, with a backlog of 1, stands for the service
        // behind the node. freePort supplies the tunnel's local port, and assertForwards checks
        // that traffic to that port reaches the service through the tunnel on node web.
        try (var service = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            var port = SshServer.freePort();
            SshServer.assertForwards(DataStorage.get().addStoreIfNotPresent("web tunnel", SshLocalTunnelStore.builder()
                    .host(node().ref())
                    .originAddress("127.0.0.1")
                    .originPort(port)
                    .remoteAddress("127.0.0.1")
                    .remotePort(service.getLocalPort())
                    .build()), port, service);
        }
    }
}
