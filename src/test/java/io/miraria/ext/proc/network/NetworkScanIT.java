package io.miraria.ext.proc.network;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.core.window.AppMainWindow;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.proc.ssh.SshServer;
import io.miraria.ext.proc.ssh.SshStore;

import java.net.ServerSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static io.miraria.app.core.StandInDaemon.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The network scan of the hub window: it reads the real ARP and neighbour tables of this machine with ip and arp and
 * checks the ports of the hosts it finds. Only 127.0.0.1 is checked here: a test OpenSSH server, a port that listens
 * without speaking SSH and one that nobody listens on.
 */
class NetworkScanIT {

    private static SshServer server;
    private static ServerSocket listening;
    private static Socket closed;
    private static int closedPort;

    @BeforeAll
    static void start() throws Exception {
        // The scan asks an SSH server for its RSA host key, as most servers have one
        server = SshServer.start(SshServer.rsaHostKey());
        listening = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread.ofVirtual().start(() -> {
            while (!listening.isClosed()) {
                try {
                    var client = listening.accept();
                    // A server that accepts connections and says nothing until the client leaves
                    Thread.ofVirtual().start(() -> {
                        try (client) {
                            client.getInputStream().readAllBytes();
                        } catch (Exception ignored) {
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        });
        // A port that is held without listening, so that nothing else takes it and connections are refused
        closed = new Socket();
        closed.bind(new InetSocketAddress("127.0.0.1", 0));
        closedPort = closed.getLocalPort();
        StandInDaemon.start();
        AppOperationMode.switchTo(AppOperationMode.GUI);
    }

    @AfterAll
    static void stop() throws Exception {
        listening.close();
        closed.close();
        server.close();
        AppOperationMode.shutdown();
    }

    @Test
    @SuppressWarnings("unchecked")
    void scanDialogReadsTheNeighbourTablesOfTheChosenHost() throws Exception {
        var local = DataStorage.get().local().<ShellStore>ref().getStore().getOrStartSession();
        // What the scan finds: the hosts of the machine's ARP and neighbour tables that lie in a private network
        var hosts = HostScanner.scanHosts(local, null, false);
        for (var host : hosts) {
            assertTrue(InetAddress.getByName(host.getAddress()).isSiteLocalAddress(), host.toString());
        }

        PlatformThread.runLaterIfNeededBlocking(
                () -> ((Button) AppMainWindow.get().getStage().getScene().lookup("#network-scan")).fire());
        var dialog = await("the scan dialog", () -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && s.isShowing() && AppI18n.get("networkScan").equals(s.getTitle()))
                .map(w -> (Stage) w)
                .findFirst());
        PlatformThread.runLaterIfNeededBlocking(() -> {
            var combo = (ComboBox<DataStoreEntryRef<?>>) dialog.getScene().getRoot().lookup(".store-choice-comp");
            combo.setValue(combo.getItems().stream()
                    .filter(r -> r.get().equals(DataStorage.get().local()))
                    .findFirst()
                    .orElseThrow());
        });
        // Every found host is offered with its first port that answers; without one, the dialog says so
        var results = await("the scan's results", () -> dialog.getScene().getRoot().lookupAll(".scan-list").stream()
                .findFirst()
                .filter(list -> !list.lookupAll(".check-box").isEmpty()
                        || list.lookupAll(".label").stream()
                                .anyMatch(l -> AppI18n.get("noScanResults").equals(((Label) l).getText()))));
        assertEquals(hosts.size(), results.lookupAll(".check-box").size());
        PlatformThread.runLaterIfNeededBlocking(dialog::close);
    }

    @Test
    void sshServersAndListeningPortsOf127001() throws Exception {
        var local = DataStorage.get().local().<ShellStore>ref().getStore().getOrStartSession();
        var ssh = new NetworkScanType.SshScanType();
        var rdp = new NetworkScanType.RdpScanType();
        assertTrue(ssh.isReachable(local, "127.0.0.1", server.port));
        assertFalse(ssh.isReachable(local, "127.0.0.1", listening.getLocalPort()));
        assertTrue(rdp.isReachable(local, "127.0.0.1", listening.getLocalPort()));
        assertFalse(rdp.isReachable(local, "127.0.0.1", closedPort));
    }

    @Test
    void foundSshServerIsAddedOnceAndAnExistingStoreIsKept() throws Exception {
        var owner = new NetworkScanComp();
        var host = new HostScanner.HostEntry(null, "sshbox", "127.0.0.1", "02:00:00:00:00:01");
        var local = DataStorage.get().local();
        var store = owner.scanTypeProperty.get().create(
                "127.0.0.1", server.port, local.ref(), IdentityValue.of(SshServer.USER, new SecretNoneStrategy(),
                        new NoIdentityStrategy()));
        var found = DataStoreEntry.createNew("sshbox", store);

        var offered = new HostScanProvider(owner, host, server.port, true, found.ref());
        assertEquals("127.0.0.1:" + server.port + " (sshbox)",
                offered.create(local, null).getName().getValue());
        offered.scan(local, null);
        var added = DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getStore() instanceof SshStore s
                        && s.getHost().equals(HostAddress.of("127.0.0.1"))
                        && s.getPort() == server.port)
                .toList();
        assertEquals(1, added.size());

        // Scanned again, the stored connection is found and not added a second time
        var again = DataStoreEntry.createNew("sshbox", owner.scanTypeProperty.get().create(
                "127.0.0.1", server.port, local.ref(), IdentityValue.of(SshServer.USER)));
        new HostScanProvider(owner, host, server.port, true, again.ref()).scan(local, null);
        assertEquals(added, DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getStore() instanceof SshStore s && s.getPort() == server.port)
                .toList());

        var silent = new HostScanProvider(owner, host, closedPort, false, again.ref());
        var name = silent.create(local, null).getName().getValue();
        assertTrue(name.endsWith(AppI18n.get("noListeningServer")), name);
    }
}
