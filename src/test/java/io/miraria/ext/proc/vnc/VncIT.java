/*
 * Integration test for VNC connections in the built-in viewer. Setup starts an SSH server and an
 * Xvfb on the first free display number from 90. On that display it runs two x11vnc servers on
 * separate free ports, one with a password and one without, and an xev window whose output goes to
 * a temp file; the daemon starts last. The tests add entries through the creation dialog,
 * directly, through an SSH tunnel and through quick connect. They launch those entries and wait
 * for the remote screen in RemoteDesktopWindow. The input test checks the xev log for the click
 * and key. Teardown destroys the processes in reverse start order.
 */
package io.miraria.ext.proc.vnc;

import com.shinyhut.vernacular.client.exceptions.AuthenticationFailedException;
import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.hub.action.impl.LaunchHubLeafProvider;
import io.miraria.app.hub.creation.StoreQuickConnect;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.RemoteDesktopWindow;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.proc.ssh.SshServer;
import io.miraria.ext.proc.user.VaultDialogs;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * VNC connections shown in the built-in viewer, against Debian's x11vnc serving a second Xvfb display: once with a
 * password and once without one. An xev window on that display records the keys and clicks that reach it.
 */
class VncIT {

    /**
     * Kept in start order so that stop() can destroy xev and the x11vnc servers before the Xvfb
     * they depend on.
     */
    private static final List<Process> processes = new ArrayList<>();
    private static SshServer server;
    private static Path events;
    private static int securedPort;
    private static int openPort;

    @BeforeAll
    static void start() throws Exception {
        server = SshServer.start();
        var display = 90;
        // A lock file marks a display in use, so if /tmp/.X90-lock exists the loop tries 91, and
        // so on until a number has no lock.
        while (Files.exists(Path.of("/tmp/.X" + display + "-lock"))) {
            display++;
        }
        var name = ":" + display;
        var socket = Path.of("/tmp/.X11-unix/X" + display);
        processes.add(new ProcessBuilder("Xvfb", name, "-screen", "0", "640x480x24").start());
        // Xvfb starts asynchronously, and its socket appearing is the sign that clients can
        // connect to the display.
        await(() -> Files.exists(socket));
        securedPort = freePort();
        openPort = freePort();
        // The secured server gets the password "vnc-secret", which the tests use as the correct
        // one.
        processes.add(x11vnc(name, securedPort, "-passwd", "vnc-secret"));
        processes.add(x11vnc(name, openPort, "-nopw"));
        events = Files.createTempFile("xev", ".txt");
        // The xev window covers the whole 640x480 screen, so a click anywhere, such as at 100,100,
        // lands in it and is logged.
        processes.add(new ProcessBuilder("xev", "-display", name, "-geometry", "640x480+0+0")
                .redirectOutput(events.toFile())
                .start());
        StandInDaemon.start();
    }

    @AfterAll
    static void stop() throws Exception {
        processes.reversed().forEach(Process::destroy);
        server.close();
        AppOperationMode.shutdown();
    }

    private static Process x11vnc(String display, int port, String... auth) throws Exception {
        var command = new ArrayList<>(List.of("x11vnc", "-display", display, "-rfbport", String.valueOf(port),
                "-localhost", "-forever", "-shared", "-quiet"));
        command.addAll(List.of(auth));
        var process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        // Returns only once the port accepts a TCP connection, so callers never connect before
        // x11vnc is listening.
        await(() -> {
            try (var ignored = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return process;
    }

    private static int freePort() throws Exception {
        // Binding port 0 makes the OS pick a free port, which is released again when the socket
        // closes so that x11vnc can bind it.
        try (var socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Polls up to 200 times with 100 ms between checks, about 20 seconds, then asserts the
        // condition once more so that a timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static IdentityValue password(String password) {
        // No user is given, the password is held in place, and no SSH key strategy is used.
        return IdentityValue.of(
                null, new SecretInPlaceStrategy(InPlaceSecretValue.of(password)), new NoIdentityStrategy());
    }

    private static DataStoreEntry secured(String name, String password) {
        // Adds the secured server directly in storage, bypassing the dialog, so any password,
        // right or wrong, can be set.
        return DataStorage.get().addStoreIfNotPresent(name, VncDirectStore.builder()
                .host("127.0.0.1")
                .port(securedPort)
                .identity(password(password))
                .build());
    }

    /**
     * Adds the secured server from the window's add menu, its password typed in place in the creation dialog.
     */
    private static DataStoreEntry created(String name, String password) throws Exception {
        var dialog = StandInDaemon.creationDialog("vncDirect");
        StandInDaemon.choose(dialog, SecretInPlaceStrategy.class);
        VaultDialogs.type(dialog, name, "127.0.0.1", String.valueOf(securedPort), "", password);
        VaultDialogs.press(dialog, "OK");
        // Matching the port as well as the name keeps an entry of the same name for another server
        // from being picked.
        Predicate<DataStoreEntry> added = e -> e.getName().equals(name)
                && e.getStore() instanceof VncDirectStore d && d.getPort() == securedPort;
        // The dialog saves asynchronously after OK, so the entry is waited for rather than read at
        // once.
        await(() -> DataStorage.get().getStoreEntries().stream().anyMatch(added));
        return DataStorage.get().getStoreEntries().stream().filter(added).findFirst().orElseThrow();
    }

    private static VncClientEntry shown(DataStoreEntry entry) throws Exception {
        // Launching opens the viewer asynchronously, so this waits until the window holds a
        // process for this entry before reading its content.
        await(() -> RemoteDesktopWindow.get().getProcesses().stream().anyMatch(p -> entry.equals(p.getEntry())));
        var client = (VncClientEntry) RemoteDesktopWindow.get().getProcesses().stream()
                .filter(p -> entry.equals(p.getEntry()))
                .findFirst()
                .orElseThrow()
                .getContent();
        // The remote screen replaces the placeholder image once its first frame arrives
        await(() -> client.getImageProperty().getValue().getWidth() == 640);
        return client;
    }

    @Test
    void directConnectionShowsTheScreenAndPassesKeysAndClicks() throws Exception {
        var entry = created("screen", "vnc-secret");
        // Launches the entry the way the hub's launch action does, and opens it in the built-in
        // viewer.
        LaunchHubLeafProvider.Action.builder().ref(entry.ref()).build().executeImpl();
        var client = shown(entry);
        client.moveMouse(100, 100);
        // The ordinal of PRIMARY, 1, is passed as the button number.
        client.pressMouseButton(MouseButton.PRIMARY.ordinal());
        client.releaseMouseButton(MouseButton.PRIMARY.ordinal());
        // A KEY_TYPED event carries the character "a" and the KEY_RELEASED event carries its key
        // code, so the client gets both forms of the key.
        client.sendKeyEvent(new KeyEvent(KeyEvent.KEY_TYPED, "a", "", KeyCode.UNDEFINED, false, false, false, false));
        client.sendKeyEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.A, false, false, false, false));
        // xev writes its log asynchronously, so the file is polled, and a failed read counts as
        // not there yet.
        await(() -> {
            try {
                var recorded = Files.readString(events);
                return recorded.contains("ButtonPress event") && recorded.contains("keysym 0x61, a");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        var entry = secured("wrong", "not-the-secret");
        // Any exception is accepted here, since the authentication failure may arrive wrapped in
        // others.
        Throwable refused = assertThrows(Exception.class,
                () -> LaunchHubLeafProvider.Action.builder().ref(entry.ref()).build().executeImpl());
        // Walks the cause chain until it reaches an AuthenticationFailedException or a throwable
        // with no cause, and in the latter case the assertion below fails on that root.
        while (!(refused instanceof AuthenticationFailedException) && refused.getCause() != null) {
            refused = refused.getCause();
        }
        assertInstanceOf(AuthenticationFailedException.class, refused);
        // A refused connection must leave no viewer open for the entry.
        assertTrue(RemoteDesktopWindow.get().getProcesses().stream().noneMatch(p -> entry.equals(p.getEntry())));
    }

    @Test
    void tunnelReachesTheServerThroughTheSshHost() throws Exception {
        var host = DataStorage.get().addStoreIfNotPresent("vnc host", server.host());
        // The tunnel store reaches the VNC port through the SSH host, so only the SSH server's
        // host entry and the VNC port are given.
        var entry = DataStorage.get().addStoreIfNotPresent("tunnelled screen", TunnelVncStore.builder()
                .tunnelHost(host.ref())
                .system(host.ref().asNeeded())
                .port(securedPort)
                .identity(password("vnc-secret"))
                .build());
        // The finally block stops the tunnel session even when an assertion fails, so it does not
        // outlive the test.
        try {
            LaunchHubLeafProvider.Action.builder().ref(entry.ref()).build().executeImpl();
            shown(entry);
            assertTrue(((TunnelVncStore) entry.getStore()).isSessionRunning());
        } finally {
            ((TunnelVncStore) entry.getStore()).stopSessionIfNeeded();
        }
    }

    @Test
    void quickConnectAddsAndOpensTheServer() throws Exception {
        // Targets the server without a password, so no identity is needed for it to open.
        StoreQuickConnect.launchQuickConnect("vnc 127.0.0.1:" + openPort);
        // Quick connect adds the entry asynchronously, so the entry is waited for before the
        // viewer is checked.
        await(() -> DataStorage.get().getStoreEntries().stream()
                .anyMatch(e -> e.getStore() instanceof VncDirectStore d && d.getPort() == openPort));
        shown(DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getStore() instanceof VncDirectStore d && d.getPort() == openPort)
                .findFirst()
                .orElseThrow());
    }
}
