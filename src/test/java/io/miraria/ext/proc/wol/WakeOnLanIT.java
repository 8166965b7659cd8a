/*
 * Drives the hub window end to end for a wake-up entry. Before all tests it starts an SSH server,
 * binds the UDP listener, starts the daemon, adds the server as a stored host and enters GUI mode,
 * in that order, so the host is added only after the daemon has started. Each test opens the
 * creation dialog through fillDialog and confirms it through ok. It then checks either the stored
 * entry and the bytes the listener receives, or the error dialog and an unchanged entry count. The
 * static fields are shared by both tests and closed once after all of them.
 */
package io.miraria.ext.proc.wol;

import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.core.window.AppMainWindow;
import io.miraria.app.hub.action.impl.LaunchHubLeafProvider;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.proc.ssh.SshServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static io.miraria.app.core.StandInDaemon.await;
import static io.miraria.app.core.StandInDaemon.dialog;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Wake-on-LAN from the hub window: the creation dialog of a wake-up of an SSH host, sent from the local machine to a
 * broadcast address, which the test points at a UDP listener on 127.0.0.1 at the port the code sends to (7). The
 * listener checks the magic packet for the MAC that the dialog was given.
 */
class WakeOnLanIT {

    /**
     * Started once for all tests; its host() is what the stored "sleeper" entry is made from, and
     * the launch in the first test waits for it to answer.
     */
    private static SshServer server;
    /**
     * With the 20 second timeout set below, receive throws a SocketTimeoutException instead of
     * blocking forever if no packet arrives.
     */
    private static DatagramSocket listener;
    /**
     * The dialog's host choice is matched against this entry by equals, not by name.
     */
    private static DataStoreEntry host;

    @BeforeAll
    static void start() throws Exception {
        server = SshServer.start(SshServer.rsaHostKey());
        listener = new DatagramSocket(new InetSocketAddress("127.0.0.1", 7));
        listener.setSoTimeout(20_000);
        StandInDaemon.start();
        host = DataStorage.get().addStoreIfNotPresent("sleeper", server.host());
        // fillDialog reads the main window's scene, so GUI mode is entered before any test runs.
        AppOperationMode.switchTo(AppOperationMode.GUI);
    }

    @AfterAll
    static void stop() throws Exception {
        // Closing the listener releases the loopback port before the server and the application
        // are shut down.
        listener.close();
        server.close();
        AppOperationMode.shutdown();
    }

    /**
     * Opens the creation dialog of a wake-up from the add menu and fills it in: its name, the host, the MAC address
     * and the broadcast address; the connection that sends the packet follows the host (here the local machine).
     */
    @SuppressWarnings("unchecked")
    private static Stage fillDialog(String name, String mac) throws Exception {
        // The item is searched by its id in each submenu of the add button; the cast to Menu
        // assumes every top-level item is a submenu, and orElseThrow fails the test if no
        // wakeOnLan item exists.
        PlatformThread.runLaterIfNeededBlocking(() -> {
            var add = (MenuButton) AppMainWindow.get().getStage().getScene().lookup("#add-connection");
            add.getItems().stream()
                    .flatMap(m -> ((Menu) m).getItems().stream())
                    .filter(i -> "wakeOnLan".equals(i.getId()))
                    .findFirst()
                    .orElseThrow()
                    .fire();
        });
        var dialog = await("the creation dialog", () -> dialog("Add connection"));
        PlatformThread.runLaterIfNeededBlocking(() -> {
            // The first store-choice combo is taken as the host choice, and orElseThrow below
            // fails the test if the stored host is not among its items.
            var combos = List.copyOf(dialog.getScene().getRoot().lookupAll(".store-choice-comp"));
            var hostChoice = (ComboBox<DataStoreEntryRef<?>>) combos.getFirst();
            hostChoice.setValue(hostChoice.getItems().stream()
                    .filter(r -> r.get().equals(host))
                    .findFirst()
                    .orElseThrow());
            // The text fields are taken in lookup order as name, MAC and broadcast address; the
            // third gets the loopback address so the packet reaches the listener on this machine.
            var fields = dialog.getScene().getRoot().lookupAll(".text-field").stream()
                    .map(n -> (TextField) n)
                    .toList();
            fields.get(0).setText(name);
            fields.get(1).setText(mac);
            fields.get(2).setText("127.0.0.1");
        });
        return dialog;
    }

    /**
     * Fires the first node whose text is exactly "OK"; the cast inside the filter assumes each
     * .button node is a Button.
     */
    private static void ok(Stage dialog) throws Exception {
        PlatformThread.runLaterIfNeededBlocking(() -> dialog.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> "OK".equals(((Button) b).getText()))
                .map(b -> (Button) b)
                .findFirst()
                .orElseThrow()
                .fire());
    }

    @Test
    void wakesTheMachineOfTheMacGivenInTheDialog() throws Exception {
        // The MAC is typed with dashes to check how the stored value is written.
        var dialog = fillDialog("wake sleeper", "02-1a-2b-3c-4d-5e");
        // The button beside the broadcast field lists the local machine's broadcast addresses
        PlatformThread.runLaterIfNeededBlocking(() -> ((Button) dialog.getScene().getRoot().lookupAll(".text-field")
                .stream().skip(2).findFirst().orElseThrow().getParent().lookup(".button")).fire());
        // The popup shows either a "Broadcast addresses" heading or, on a machine with no usable
        // interface, a line starting "No network interface"; either ends the wait, so the test
        // does not depend on the machine's network.
        var list = await("the broadcast list", () -> Window.getWindows().stream()
                .filter(w -> w instanceof PopupWindow && w.isShowing())
                .flatMap(w -> w.getScene().getRoot().lookupAll(".label").stream())
                .filter(l -> ((Labeled) l).getText().equals("Broadcast addresses")
                        || ((Labeled) l).getText().startsWith("No network interface"))
                .findFirst());
        // The list is only opened and closed; its contents are not checked.
        PlatformThread.runLaterIfNeededBlocking(() -> list.getScene().getWindow().hide());
        ok(dialog);
        // The entry is awaited by the name typed into the dialog rather than read right after OK.
        var entry = await("the wake-up", () -> DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getName().equals("wake sleeper"))
                .findFirst());
        var store = (WakeOnLanStore) entry.getStore();
        // The MAC entered with dashes is expected back with colons and its lower case kept.
        assertEquals("02:1a:2b:3c:4d:5e", store.getMacAddress());
        assertEquals(DataStorage.get().local(), store.getGateway().get());

        // Launching it sends the packet, then waits until the host's SSH server answers
        LaunchHubLeafProvider.Action.builder().ref(entry.ref()).build().executeImpl();
        // The listener is read after executeImpl returns; a datagram that arrived earlier waits in
        // the socket's receive buffer. The 256 byte buffer is larger than the 102 byte packet, so
        // a longer payload shows up as a length mismatch instead of being cut short.
        var packet = new DatagramPacket(new byte[256], 256);
        listener.receive(packet);
        // getData returns the whole buffer, so it is cut to the received length before comparing.
        var data = Arrays.copyOf(packet.getData(), packet.getLength());
        // A magic packet is 6 bytes of 0xff followed by the MAC 16 times: 6 + 16 × 6 = 102 bytes.
        var expected = new byte[102];
        Arrays.fill(expected, 0, 6, (byte) 0xff);
        var mac = new byte[] {0x02, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e};
        for (int i = 0; i < 16; i++) {
            // Copy i starts at offset 6 + 6i, so the last one, i = 15, fills bytes 96 to 101.
            System.arraycopy(mac, 0, expected, 6 + i * 6, 6);
        }
        assertArrayEquals(expected, data);
    }

    @Test
    void missingMacIsRefusedByTheDialog() throws Exception {
        var dialog = fillDialog("wake nothing", "");
        // Counted before OK so the final check proves the refused dialog stored nothing.
        var before = DataStorage.get().getStoreEntries().size();
        ok(dialog);
        var error = await("the error dialog", () -> dialog("Error"));
        PlatformThread.runLaterIfNeededBlocking(() -> {
            // Every node is scanned because the message may sit in a label, a Text or a text
            // input; other nodes map to null, which the search below skips.
            var texts = error.getScene().getRoot().lookupAll("*").stream()
                    .map(n -> n instanceof Labeled l ? l.getText()
                            : n instanceof Text t ? t.getText()
                            : n instanceof TextInputControl i ? i.getText() : null)
                    .toList();
            assertTrue(texts.stream().anyMatch(t -> t != null && t.contains("A required value is not set")), texts.toString());
            // Refusing the value leaves the creation dialog showing.
            assertTrue(dialog.isShowing());
            // Both windows are closed so no stale "Add connection" window is left for another
            // test's title lookup.
            error.close();
            dialog.close();
        });
        assertEquals(before, DataStorage.get().getStoreEntries().size());
    }
}
