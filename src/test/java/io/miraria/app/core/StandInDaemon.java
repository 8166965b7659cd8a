package io.miraria.app.core;

import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.core.window.AppMainWindow;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.input.Clipboard;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The daemon of an integration test, started in this JVM as `miraria-daemon` starts it, and what the tests read of
 * its results outside of it: a launched terminal's output, a text it opened, the clipboard; and the hub window's
 * rows, add menu and dialogs, as a user reaches them.
 */
public final class StandInDaemon {

    private StandInDaemon() {}

    /**
     * Starts the daemon in the background mode on a free beacon port. The named stand-ins of {@code stubs/bin} go
     * into the data directory's bin folder, which the local shell puts first on its PATH.
     */
    public static void start(String... standIns) throws Exception {
        startIn("background", standIns);
    }

    /**
     * Starts the daemon in the mode, as {@link #start(String...)} does.
     */
    public static void startIn(String mode, String... standIns) throws Exception {
        var bin = Files.createDirectories(Path.of(System.getProperty("io.miraria.app.dataDir"), "bin"));
        for (var standIn : standIns) {
            Files.copy(Path.of("stubs", "bin", standIn), bin.resolve(standIn), StandardCopyOption.REPLACE_EXISTING);
        }
        try (var socket = new ServerSocket(0)) {
            System.setProperty("io.miraria.app.beaconPort", String.valueOf(socket.getLocalPort()));
        }
        System.setProperty(AppInstallation.INSTALLATION_DIR_PROPERTY, Path.of("target").toAbsolutePath().toString());
        System.setProperty(MiraRiaDaemon.MODE_PROPERTY, mode);
        MiraRiaDaemon.main(new String[0]);
    }

    /**
     * The output of {@code miraria launch <connection> <command>} in a pseudo terminal, with the stand-ins first on
     * the client's PATH. The launched shell stays open in its terminal: the output is read until it is done, or for a
     * minute.
     */
    public static String launch(String connection, String command, Predicate<String> done) throws Exception {
        var cli = Path.of("target", "bin", "miraria").toAbsolutePath();
        var port = System.getProperty("io.miraria.app.beaconPort");
        var launch = new ProcessBuilder("script", "-qec", cli + " launch " + connection + " --port=" + port + " "
                        + command, "/dev/null")
                .redirectErrorStream(true);
        launch.environment().put("PATH", Path.of("stubs", "bin").toAbsolutePath() + ":" + System.getenv("PATH"));
        var process = launch.start();
        var out = new StringBuilder();
        var reader = Thread.ofVirtual().start(() -> {
            try (var in = process.getInputStream()) {
                int c;
                while ((c = in.read()) != -1 && !done.test(out.toString())) {
                    out.append((char) c);
                }
            } catch (Exception ignored) {
            }
        });
        reader.join(Duration.ofSeconds(60));
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
        return out.toString();
    }

    /**
     * Whether a text that the program opened read-only holds the content, within ten seconds.
     */
    public static boolean openedText(String content) throws Exception {
        var edits = AppSystemInfo.ofCurrent().getTemp().resolve("miraria-edit");
        var deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            // The folder is made with the first text the program opens
            if (!Files.isDirectory(edits)) {
                Thread.sleep(100);
                continue;
            }
            try (var dirs = Files.list(edits)) {
                var newest = dirs.max(Comparator.comparing(d -> d.toFile().lastModified()));
                if (newest.isPresent() && Files.exists(newest.get().resolve("output.txt"))
                        && Files.readString(newest.get().resolve("output.txt")).contains(content)) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * The terminal windows that this JVM opened: xterm, which Debian's x-terminal-emulator runs.
     */
    public static List<ProcessHandle> terminals() {
        return ProcessHandle.current().descendants()
                .filter(p -> p.info().command().map(c -> c.endsWith("xterm")).orElse(false))
                .toList();
    }

    /**
     * The clipboard's text once it is the expected one, or what it holds after five seconds.
     */
    public static String clipboard(String expected) throws Exception {
        var copied = new AtomicReference<String>();
        for (int i = 0; i < 50 && !expected.equals(copied.get()); i++) {
            PlatformThread.runLaterIfNeededBlocking(() -> copied.set(Clipboard.getSystemClipboard().getString()));
            Thread.sleep(100);
        }
        return copied.get();
    }

    /**
     * What the check finds on the platform thread, asked every tenth of a second for a minute.
     */
    public static <T> T await(String what, Supplier<Optional<T>> check) throws InterruptedException {
        var deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(60);
        while (System.currentTimeMillis() < deadline) {
            var found = new Object[1];
            PlatformThread.runLaterIfNeededBlocking(() -> found[0] = check.get().orElse(null));
            if (found[0] != null) {
                @SuppressWarnings("unchecked")
                var t = (T) found[0];
                return t;
            }
            Thread.sleep(100);
        }
        return fail("Timed out waiting for " + what);
    }

    /**
     * The showing window of the title.
     */
    public static Optional<Stage> dialog(String title) {
        return Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && title.equals(s.getTitle()) && s.isShowing())
                .map(w -> (Stage) w)
                .findFirst();
    }

    /**
     * The row of the connection in the hub window.
     */
    public static Optional<Node> row(String name) {
        return AppMainWindow.get().getStage().getScene().getRoot().lookupAll(".store-entry-comp").stream()
                .filter(n -> ((DataStoreEntry) n.getUserData()).getName().equals(name))
                .findFirst();
    }

    /**
     * The button of a row or dialog with the style class (an action's id) or the text.
     */
    public static Optional<Button> button(Node parent, String styleOrText) {
        return parent.lookupAll(".button").stream()
                .filter(n -> n instanceof Button b
                        && (b.getStyleClass().contains(styleOrText) || styleOrText.equals(b.getText())))
                .map(n -> (Button) n)
                .findFirst();
    }

    /**
     * Chooses the item of the hub window's add menu with the id of its provider.
     */
    public static void chooseFromAddMenu(String id) {
        PlatformThread.runLaterIfNeededBlocking(() -> {
            var add = (MenuButton) AppMainWindow.get().getStage().getScene().lookup("#add-connection");
            add.getItems().stream()
                    .flatMap(m -> ((Menu) m).getItems().stream())
                    .filter(i -> id.equals(i.getId()))
                    .findFirst()
                    .orElseThrow()
                    .fire();
        });
    }

    /**
     * Opens the hub window where it isn't open yet, and the creation dialog of the add menu's item of the provider.
     */
    public static Stage creationDialog(String id) throws InterruptedException {
        AppOperationMode.switchTo(AppOperationMode.GUI);
        chooseFromAddMenu(id);
        return await("the creation dialog", () -> dialog("Add connection"));
    }

    /**
     * The stored connection of the name, once it is saved.
     */
    public static DataStoreEntry stored(String name) throws InterruptedException {
        return await("the connection " + name, () -> DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getName().equals(name))
                .findFirst());
    }

    /**
     * Chooses the item in the first drop-down of the dialog that offers it, for example a kind of identity.
     */
    @SuppressWarnings("unchecked")
    public static void choose(Stage dialog, Object item) {
        PlatformThread.runLaterIfNeededBlocking(() -> dialog.getScene().getRoot().lookupAll(".combo-box").stream()
                .map(n -> (ComboBox<Object>) n)
                .filter(c -> c.getItems().contains(item))
                .findFirst()
                .orElseThrow(() -> new AssertionError("No choice of " + item))
                .setValue(item));
    }
}
