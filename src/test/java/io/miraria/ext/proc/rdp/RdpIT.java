/*
 * Integration tests of remote desktop connections that check how the RDP client is launched, since
 * no server answers. Setup starts an SSH server for tunnels and writes an xfreerdp3 script into
 * the data directory's bin. The script copies its first argument, the connection file, to
 * xfreerdp3.rdp, writes all arguments to xfreerdp3.args and then execs xfreerdp. The launch helper
 * returns both records joined together. Other tests open .rdp files through the command-line
 * client, type quick-connect text and try a gateway, which needs a licence.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.core.window.AppMainWindow;
import io.miraria.app.hub.action.impl.LaunchHubLeafProvider;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.proc.ssh.SshServer;
import io.miraria.ext.proc.user.VaultDialogs;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Remote desktop connections launched with Debian's FreeRDP client, which the local shell finds behind a recorder of
 * its arguments and connection file: no RDP server answers here, so the client's start is what is checked.
 */
class RdpIT {

    /**
     * The SSH host whose forwarded port the tunnel test connects through; closed in stop.
     */
    private static SshServer server;
    private static Path client;

    @BeforeAll
    static void start() throws Exception {
        server = SshServer.start();
        var bin = Files.createDirectories(Path.of(System.getProperty("io.miraria.app.dataDir"), "bin"));
        client = bin.resolve("xfreerdp3");
        // exec replaces the script with the real client, so both records are written before that
        // line, and the client's output is discarded.
        Files.writeString(client, """
                #!/bin/sh
                cp "$1" "$0.rdp"
                echo "$@" > "$0.args"
                exec xfreerdp "$@" > /dev/null 2>&1
                """);
        client.toFile().setExecutable(true);
        StandInDaemon.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        AppOperationMode.shutdown();
    }

    private static IdentityValue alice() {
        // The login alice, with the in-place secret "secret" and no key strategy, used by the
        // direct, tunnel and gateway entries.
        return IdentityValue.of(
                "alice", new SecretInPlaceStrategy(InPlaceSecretValue.of("secret")), new NoIdentityStrategy());
    }

    private static String launch(DataStoreEntry entry) throws Exception {
        var args = Path.of(client + ".args");
        // The old args file is deleted so the wait below ends only on this launch's record, not
        // one left by an earlier test.
        Files.deleteIfExists(args);
        LaunchHubLeafProvider.Action.builder().ref(entry.ref()).build().executeImpl();
        // Waits up to 100 times at 100 ms, about ten seconds. If the file never appears,
        // readString throws and the test fails.
        for (int i = 0; i < 100 && !Files.exists(args); i++) {
            Thread.sleep(100);
        }
        // The script writes the .rdp copy before the args file, so the copy already exists once
        // the args file does.
        return Files.readString(args) + Files.readString(Path.of(client + ".rdp"));
    }

    @Test
    void directConnectionStartsTheClientWithItsLogin() throws Exception {
        var entry = DataStorage.get().addStoreIfNotPresent("desktop", RdpDirectStore.builder()
                .host("127.0.0.1")
                .port(3389)
                .identity(alice())
                .build());
        var launched = launch(entry);
        // The password stands in the connection file, not among the arguments that every user can list
        assertTrue(launched.contains("/u:alice") && launched.contains("password:s:secret") && !launched.contains("/p:"),
                launched);
        assertTrue(launched.contains("full address:s:127.0.0.1:3389"), launched);
    }

    @Test
    void tunnelConnectsThroughAForwardedPortOfTheSshHost() throws Exception {
        var host = DataStorage.get().addStoreIfNotPresent("rdp host", server.host());
        var tunnel = DataStorage.get().addStoreIfNotPresent("tunnelled desktop", RdpTunnelStore.builder()
                .tunnelHost(host.ref())
                .port(3389)
                .identity(alice())
                .build());
        var launched = launch(tunnel);
        // The file names localhost with the tunnel's local port; for example, full
        // address:s:localhost:50123 gives port 50123, which is then connected to.
        var matcher = Pattern.compile("full address:s:localhost:(\\d+)").matcher(launched);
        assertTrue(matcher.find(), launched);
        // The local end of the tunnel listens while the session runs
        try (var ignored = new Socket("127.0.0.1", Integer.parseInt(matcher.group(1)))) {
            // The session is checked while a socket to the local end is open. The finally block
            // stops the session whatever the result.
            assertEquals(Boolean.TRUE, ((RdpTunnelStore) tunnel.getStore()).isSessionRunning());
        } finally {
            ((RdpTunnelStore) tunnel.getStore()).stopSessionIfNeeded();
        }
    }

    private static void open(Path file) throws Exception {
        // Runs the built command-line client from target/bin with the open command, passing the
        // beacon port from system properties. An exit code of 0 is required.
        var cli = new ProcessBuilder(Path.of("target", "bin", "miraria").toAbsolutePath().toString(), "open",
                        file.toString(), "--port=" + System.getProperty("io.miraria.app.beaconPort"))
                .inheritIO()
                .start();
        assertEquals(0, cli.waitFor());
    }

    @Test
    void openingAnRdpFileShowsTheCreationDialogOfItsDesktopAndThenItsEditDialog() throws Exception {
        var file = Files.writeString(Path.of(System.getProperty("io.miraria.app.dataDir"), "office.rdp"),
                "full address:s:desktop.test:3390\r\nusername:s:bob\r\n");
        open(file);
        var dialog = new AtomicReference<Stage>();
        // Polls the window list on the platform thread up to 300 times at 100 ms, about 30
        // seconds, for a showing stage titled Add connection.
        for (int i = 0; i < 300 && dialog.get() == null; i++) {
            Thread.sleep(100);
            PlatformThread.runLaterIfNeededBlocking(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w instanceof Stage s && "Add connection".equals(s.getTitle()))
                    .findFirst()
                    .ifPresent(w -> dialog.set((Stage) w)));
        }
        var shown = dialog.get();
        assertTrue(shown != null);
        PlatformThread.runLaterIfNeededBlocking(() -> {
            // The first text field holds the name office, which is the file name office.rdp
            // without its extension.
            assertEquals("office", ((TextField) shown.getScene().getRoot().lookup(".text-field")).getText());
            shown.getScene().getRoot().lookupAll(".button").stream()
                    .filter(b -> "OK".equals(((Button) b).getText()))
                    .findFirst()
                    .map(b -> (Button) b)
                    .orElseThrow()
                    .fire();
        });
        Supplier<Optional<DataStoreEntry>> office = () -> DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getName().equals("office"))
                .findFirst();
        // The entry appears some time after OK is fired, so it is polled for by name for up to
        // about ten seconds.
        for (int i = 0; i < 100 && office.get().isEmpty(); i++) {
            Thread.sleep(100);
        }
        var store = (RdpDirectStore) office.get().orElseThrow().getStore();
        assertEquals("desktop.test", store.getHost());
        assertEquals(3390, store.getPort());
        // Host, port and username all come from the file's full address and username fields.
        assertEquals("bob", store.getIdentity().unwrap().getUsername().getFixedUsername().orElseThrow());

        // The desktop is stored now: the file opens its full dialog, whose changes the entry keeps
        open(file);
        var edit = VaultDialogs.await("Edit connection", null);
        // The field showing 3390 is the port. It is set to 3391, and pressing OK must change the
        // stored entry.
        PlatformThread.runLaterIfNeededBlocking(() -> edit.getScene().getRoot().lookupAll(".text-field").stream()
                .map(n -> (TextField) n)
                .filter(f -> "3390".equals(f.getText()))
                .findFirst()
                .orElseThrow()
                .setText("3391"));
        VaultDialogs.press(edit, "OK");
        var entry = office.get().orElseThrow();
        StandInDaemon.await("the changed port",
                () -> Optional.of(entry).filter(e -> ((RdpDirectStore) e.getStore()).getPort() == 3391));
        DataStorage.get().deleteStoreEntry(entry);
    }

    @Test
    void quickConnectedDesktopsShowInTheListAtOnceNamedAsTyped() throws Exception {
        AppOperationMode.switchTo(AppOperationMode.GUI);
        // Each text gives a user, a host and an optional port. The third also has a domain before
        // the backslash and an underscore in the host name.
        for (var text : List.of("rdp bob@10.1.2.3:3391", "rdp eve@10.1.2.4", "rdp OFFICE\\bob@front_desk:3390")) {
            PlatformThread.runLaterIfNeededBlocking(() -> {
                var field = (TextField) AppMainWindow.get().getStage().getScene().lookup("#quick-connect");
                field.setText(text);
                field.fireEvent(new ActionEvent());
            });
            // The row is looked up by the exact typed text, so the entry must be named as typed.
            var row = StandInDaemon.await("the row of " + text, () -> StandInDaemon.row(text));
            var entry = (DataStoreEntry) row.getUserData();
            var store = assertInstanceOf(RdpDirectStore.class, entry.getStore());
            assertTrue(store.getHost() != null && (text + ":").contains("@" + store.getHost() + ":"), text);
            DataStorage.get().deleteStoreEntry(entry);
        }
    }

    @Test
    void gatewayNeedsTheLicence() throws Exception {
        var gateway = DataStorage.get().addStoreIfNotPresent(
                "gateway", RdpGatewayStore.builder().host("gateway.test").build());
        var entry = DataStorage.get().addStoreIfNotPresent("gated desktop", RdpDirectStore.builder()
                .host("127.0.0.1")
                .port(3389)
                .identity(alice())
                .gateway(gateway.ref())
                .build());
        // Any exception is caught first and its type checked afterwards, so a different failure
        // shows its own type in the assertion message.
        var refused = assertThrows(Exception.class,
                () -> LaunchHubLeafProvider.Action.builder().ref(entry.ref()).build().executeImpl());
        assertInstanceOf(LicenseRequiredException.class, refused);
    }
}
