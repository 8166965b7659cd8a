package io.miraria.ext.proc.serial;

import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.action.impl.LaunchHubLeafProvider;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.storage.DataStorage;
import io.miraria.ext.proc.serial.impl.ScreenImplementation;
import io.miraria.ext.proc.serial.impl.SerialImplementation;
import io.miraria.ext.proc.user.VaultDialogs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A serial line stood for by a pair of pseudo terminals that socat joins: the line's program runs in a terminal that
 * the test reads and types into, and the test is the other end of the line.
 */
class SerialIT {

    /**
     * The socat process that joins the two ends; stop() destroys it, which removes the line.
     */
    private static Process line;
    /**
     * Temporary folder holding the ttyA and ttyB links that socat creates.
     */
    private static Path dir;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("miraria-serial");
        // Both ends are raw with echo off, so bytes pass through unchanged and nothing written
        // comes back on the same end; ttyA goes to the app, ttyB stays with the test.
        line = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("ttyA"),
                        "pty,raw,echo=0,link=" + dir.resolve("ttyB"))
                .start();
        // socat creates the links after it starts, so this polls up to 100 times 50 ms, 5 seconds,
        // for ttyB; if ttyB never appears the loop just ends and opening it later fails.
        for (int i = 0; i < 100 && !Files.exists(dir.resolve("ttyB")); i++) {
            Thread.sleep(50);
        }
        // The terminal that the local shell finds first: it runs its command in a pseudo terminal, typed into from
        // a pipe and written to a file
        var bin = Files.createDirectories(Path.of(System.getProperty("io.miraria.app.dataDir"), "bin"));
        var terminal = bin.resolve("x-terminal-emulator");
        // The script drops its arguments up to and including -e and quotes the rest with printf
        // %q. script then runs that command in a pseudo terminal, reading from the FIFO "$0.in"
        // and writing everything to "$0.out".
        Files.writeString(terminal, """
                #!/bin/bash
                while [ "$1" != "-e" ]; do shift; done; shift
                export TERM=xterm
                exec script -qfec "$(printf '%q ' "$@")" /dev/null < "$0.in" > "$0.out" 2>&1
                """);
        terminal.toFile().setExecutable(true);
        // The FIFO must exist before the launch; the script's redirect from it blocks until the
        // test opens it for writing.
        new ProcessBuilder("mkfifo", terminal + ".in").start().waitFor();
        StandInDaemon.start();
    }

    @AfterAll
    static void stop() {
        line.destroy();
        AppOperationMode.shutdown();
    }

    @Test
    void launchedLineTalksToTheOtherEnd() throws Exception {
        var local = DataStorage.get().local().ref();
        // Takes the screen implementation from the choices offered for the local shell;
        // orElseThrow fails the test if screen is not among them.
        var screen = SerialImplementation.getChoice(local).keySet().stream()
                .filter(i -> i instanceof ScreenImplementation)
                .findFirst()
                .orElseThrow();
        // The provider's default store is copied with ttyA as the port and screen as the program;
        // the cast relies on the provider returning a SerialStore.
        var store = ((SerialStore) new SerialStoreProvider().defaultStore(null)).toBuilder()
                .serialPort(dir.resolve("ttyA").toString())
                .implementation(screen)
                .build();
        var entry = DataStorage.get().addStoreIfNotPresent("line", store);
        LaunchHubLeafProvider.Action.builder().ref(entry.ref()).build().executeImpl();

        var terminal = Path.of(System.getProperty("io.miraria.app.dataDir"), "bin", "x-terminal-emulator");
        // Opening the FIFO for writing lets the script's input redirect complete; ttyB is opened
        // twice, once to read what the line sends and once to write to it.
        try (var keys = new FileOutputStream(terminal + ".in");
                var otherEnd = new FileInputStream(dir.resolve("ttyB").toFile());
                var toLine = new FileOutputStream(dir.resolve("ttyB").toFile())) {
            // "\r" is Enter for a raw terminal; screen passes the typed bytes to the line, so they
            // arrive on ttyB.
            keys.write("hello\r".getBytes(StandardCharsets.UTF_8));
            keys.flush();
            var received = new StringBuilder();
            var deadline = System.currentTimeMillis() + 20_000;
            // Reads one byte at a time until "hello" appears or 20 seconds pass; read blocks, so
            // the deadline is only checked between bytes.
            while (!received.toString().contains("hello") && System.currentTimeMillis() < deadline) {
                received.append((char) otherEnd.read());
            }
            assertTrue(received.toString().contains("hello"), received.toString());

            // Bytes written to ttyB come out of ttyA into screen, which draws them in the terminal
            // whose output goes to the .out file.
            toLine.write("from the line\r\n".getBytes(StandardCharsets.UTF_8));
            toLine.flush();
            var out = terminal.resolveSibling("x-terminal-emulator.out");
            // Polls up to 100 times 100 ms, 10 seconds, because the file may not exist yet or may
            // not hold the text.
            for (int i = 0; i < 100 && !(Files.exists(out) && Files.readString(out).contains("from the line")); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.readString(out).contains("from the line"), Files.readString(out));
        }
    }

    @Test
    void editKeepsTheLinesParityAndFlowControl() throws Exception {
        // Parity and flow control are set explicitly, so the test can check that saving the dialog
        // unchanged hands them back.
        var store = ((SerialStore) new SerialStoreProvider().defaultStore(null)).toBuilder()
                .serialPort(dir.resolve("ttyA").toString())
                .implementation(new ScreenImplementation())
                .parity(Parity.EVEN)
                .flowControlWindow(FlowControl.XON_XOFF)
                .build();
        var entry = DataStorage.get().addStoreIfNotPresent("edited line", store);
        try {
            // The row and its edit button only exist in the GUI.
            AppOperationMode.switchTo(AppOperationMode.GUI);
            var row = StandInDaemon.await("the line's row", () -> StandInDaemon.row("edited line"));
            // The button is fired on the platform thread and the call waits until it has run.
            PlatformThread.runLaterIfNeededBlocking(() -> StandInDaemon.button(row, "edit").orElseThrow().fire());
            var edit = VaultDialogs.await("Edit connection", null);
            // The dialog is confirmed with no field changed, so the stored store must still carry
            // the values set above.
            VaultDialogs.press(edit, "OK");
            // Waits until the dialog is gone before reading the entry's store.
            StandInDaemon.await("the closed dialog", () -> Optional.of(edit).filter(s -> !s.isShowing()));
            var edited = (SerialStore) entry.getStore();
            assertEquals(Parity.EVEN, edited.getParity());
            assertEquals(FlowControl.XON_XOFF, edited.getFlowControlWindow());
        } finally {
            // Runs even when an assertion fails, so the entry is not left in storage.
            DataStorage.get().deleteStoreEntry(entry);
        }
    }

    @Test
    void settingsThatSttyCannotApplyAreRefused() throws Exception {
        var store = ((SerialStore) new SerialStoreProvider().defaultStore(null)).toBuilder()
                .serialPort(dir.resolve("ttyA").toString())
                .implementation(new ScreenImplementation())
                .flowControlWindow(FlowControl.DSR_DTR)
                .build();
        // toCommand builds the command for a session of the local shell, so one is started or
        // reused here.
        var shell = DataStorage.get().local().<ShellStore>ref().getStore().getOrStartSession();
        assertThrows(SerialOptionException.class, () -> store.getImplementation().toCommand(store, shell));
    }
}
