package io.miraria.app.core.window;

import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.core.AppProperties;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.ThreadHelper;
import io.miraria.ext.proc.env.ShellEnvironmentStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.fasterxml.jackson.annotation.JsonTypeName;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static io.miraria.app.core.StandInDaemon.await;
import static io.miraria.app.core.StandInDaemon.button;
import static io.miraria.app.core.StandInDaemon.chooseFromAddMenu;
import static io.miraria.app.core.StandInDaemon.creationDialog;
import static io.miraria.app.core.StandInDaemon.dialog;
import static io.miraria.app.core.StandInDaemon.row;
import static io.miraria.app.core.StandInDaemon.terminals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The hub window of the GUI mode, used as a user does: under Xvfb, through its menu, dialogs and buttons.
 */
class AppMainWindowTest {

    /**
     * Runs once before all tests, so the window and the storage it shows persist across them.
     */
    @BeforeAll
    static void openWindow() {
        // The daemon is brought up in background mode first and only then switched, so the switch
        // to GUI is what opens the hub window the tests look up.
        AppOperationMode.startup(AppOperationMode.BACKGROUND);
        AppOperationMode.switchTo(AppOperationMode.GUI);
    }

    @Test
    void cloudSetupAddsTheCloudsConnectionsToTheWindow() throws Exception {
        // The local shell finds the stand-in in the data dir's bin folder
        var bin = Files.createDirectories(AppProperties.get().getDataDir().resolve("bin"));
        Files.copy(Path.of("stubs", "bin", "tailscale"), bin.resolve("tailscale"), StandardCopyOption.REPLACE_EXISTING);
        try {
            // Choosing this item adds entries without a creation dialog, so the test waits
            // straight for the resulting row.
            chooseFromAddMenu("tailscale");
            var row = await("the cloud's connections", () -> row("Tailscale connections"));
            // The row's user data is its DataStoreEntry; deleting it keeps the shared hub free of
            // this test's rows.
            DataStorage.get().deleteStoreEntry((DataStoreEntry) row.getUserData());
        } finally {
            Files.delete(bin.resolve("tailscale"));
        }
    }

    @Test
    void plansOpenFromTheWindowAndUnlicensedFeaturesOfferAnUpgrade() throws Exception {
        // The lookup and fire run on the platform thread, as JavaFX requires for touching a live
        // scene.
        PlatformThread.runLaterIfNeededBlocking(
                () -> ((Button) AppMainWindow.get().getStage().getScene().lookup("#license")).fire());
        var plans = await("the plan overview", () -> dialog("License"));
        // Closing the plans dialog first keeps it from being matched by the upgrade dialog search
        // below, which looks at any showing window.
        PlatformThread.runLaterIfNeededBlocking(plans::close);

        // Thrown by a handler of the window, as the add buttons of users and roles throw it
        var feature = LicenseProvider.get().getFeature("libvirt");
        // The exception is thrown inside a task on the platform thread, so it reaches that
        // thread's handling of uncaught exceptions rather than this test thread; the
        // LicenseRequiredException travels as its cause.
        Platform.runLater(() -> {
            throw new IllegalStateException(new LicenseRequiredException(feature));
        });
        // The upgrade dialog is found by a label starting with the feature's display name, not by
        // a title, so any showing window that holds such a label matches.
        var upgrade = await("the upgrade dialog", () -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().getRoot().lookupAll(".label").stream()
                        .anyMatch(l -> ((Labeled) l).getText() != null
                                && ((Labeled) l).getText().startsWith(feature.getDisplayName())))
                .findFirst());
        // await returns the matched Window, which is cast back to Stage only to close it.
        PlatformThread.runLaterIfNeededBlocking(() -> ((Stage) upgrade).close());
    }

    @Test
    void failureOfBackgroundWorkShowsTheErrorDialog() throws Exception {
        // The failure happens on a background thread, never on the test or platform thread, so
        // only the app's own error reporting can surface it.
        ThreadHelper.runFailableAsync(() -> {
            throw new IOException("Failed to show URI");
        });
        // Matching both the "Error" title and the exception's message ties the dialog to this
        // failure rather than to an error left over from another test.
        var error = await("the error dialog", () -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && "Error".equals(s.getTitle()) && s.isShowing()
                        && w.getScene().getRoot().lookupAll("Text").stream()
                                .anyMatch(t -> ((Text) t).getText().contains("Failed to show URI")))
                .findFirst());
        PlatformThread.runLaterIfNeededBlocking(((Stage) error)::close);
    }

    @Test
    void hubListsTheStoredConnections() throws Exception {
        // Checked before any row lookup, since row reads the main window's scene and would fail
        // without it.
        assertTrue(AppMainWindow.isShowing());
        // Rows are built asynchronously after the storage loads, so the local machine's row is
        // awaited rather than read once.
        await("the local machine", () -> row(DataStorage.get().local().getName()));
    }

    @Test
    void creationDialogSavesAShellEnvironmentAndRefusesAnEmptyName() throws Exception {
        // Opens the GUI if needed and the shell environment provider's creation dialog.
        var dialog = creationDialog("shellEnvironment");
        PlatformThread.runLaterIfNeededBlocking(() -> {
            ((TextField) dialog.getScene().getRoot().lookup(".text-field")).setText("Created environment");
            button(dialog.getScene().getRoot(), "OK").orElseThrow().fire();
        });
        // Saving follows the OK click asynchronously, so the entry is polled for in storage by its
        // name.
        var created = await("the saved entry", () -> DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getName().equals("Created environment"))
                .findFirst());
        assertInstanceOf(ShellEnvironmentStore.class, created.getStore());
        // Each saved entry gets its own file named after its UUID under the data dir's stores
        // folder, for example stores/<uuid>.json.
        var file = DataStorage.get().getDataDir().resolve("stores").resolve(created.getUuid() + ".json");
        // The file is written after the entry joins storage, so its existence is awaited
        // separately.
        await("its file", () -> Optional.of(file).filter(f -> f.toFile().exists()));
        await("its row", () -> row("Created environment"));

        // A second dialog of the same provider, this time emptied of its name.
        var refused = creationDialog("shellEnvironment");
        // Counted before OK so the final assert can show that the refused dialog added nothing.
        var before = DataStorage.get().getStoreEntries().size();
        PlatformThread.runLaterIfNeededBlocking(() -> {
            ((TextField) refused.getScene().getRoot().lookup(".text-field")).setText("");
            button(refused.getScene().getRoot(), "OK").orElseThrow().fire();
        });
        var error = await("the error dialog", () -> dialog("Error"));
        PlatformThread.runLaterIfNeededBlocking(() -> {
            // The creation dialog stays open behind the error, so the user can correct the name.
            assertTrue(refused.isShowing());
            error.close();
            refused.close();
        });
        // Entry count unchanged: an empty name never reaches storage.
        assertEquals(before, DataStorage.get().getStoreEntries().size());
    }

    @Test
    void quickConnectOpensTheCreationDialogOfANewHost() throws Exception {
        PlatformThread.runLaterIfNeededBlocking(() -> {
            var field = (TextField) AppMainWindow.get().getStage().getScene().lookup("#quick-connect");
            // Quick connect parses ssh-style text with a user, host and port.
            field.setText("ssh someone@127.0.0.1:2222");
            // An ActionEvent stands in for the user pressing Enter in the field.
            field.fireEvent(new ActionEvent());
        });
        var dialog = await("the creation dialog", () -> dialog("Add connection"));
        PlatformThread.runLaterIfNeededBlocking(() -> {
            var name = (TextField) dialog.getScene().getRoot().lookup(".text-field");
            // The new host's name defaults to exactly the text typed into quick connect.
            assertEquals("ssh someone@127.0.0.1:2222", name.getText());
            dialog.close();
        });
    }

    @Test
    void actionsRunOnTheirEntry() throws Exception {
        var storage = DataStorage.get();
        // addStoreIfNotPresent returns the existing entry when one of the same name exists, so a
        // rerun reuses "Login shells" instead of adding a second.
        var shells = storage.addStoreIfNotPresent(
                "Login shells", LoginShellsStore.builder().host(storage.local().ref()).build());
        // Needed for the hub to show an entry that was added directly to storage rather than
        // through a dialog.
        StoreViewState.get().triggerStoreListUpdate();
        var row = await("the row", () -> row("Login shells"));
        // refreshChildren runs LoginShellsStore.listChildren on the local shell; its button is
        // found by that style class.
        PlatformThread.runLaterIfNeededBlocking(() -> button(row, "refreshChildren").orElseThrow().fire());
        // Assumes the host's /etc/shells lists /bin/bash, which then appears as a child row.
        await("the children", () -> row("/bin/bash"));
        // The children are kept here so their absence can still be checked after the storage is
        // reloaded.
        var children = storage.getStoreChildren(shells);
        assertFalse(children.isEmpty());

        // A snapshot of the xterm processes already running, so the new terminal is found as the
        // one not in it.
        var before = terminals();
        var local = await("the local machine", () -> row(storage.local().getName()));
        PlatformThread.runLaterIfNeededBlocking(() -> button(local, "launch").orElseThrow().fire());
        var terminal = await("a terminal", () -> terminals().stream().filter(p -> !before.contains(p)).findFirst());
        // The launched terminal's command line carries the local machine's name.
        assertTrue(terminal.info().arguments().map(List::of).orElseThrow().contains(storage.local().getName()));
        terminal.destroy();

        // Delete takes the children with it, also after a restart
        PlatformThread.runLaterIfNeeded(() -> button(row, "delete").orElseThrow().fire());
        var confirm = await("the confirmation", () -> dialog("Confirm"));
        PlatformThread.runLaterIfNeededBlocking(() -> button(confirm.getScene().getRoot(), "OK").orElseThrow().fire());
        // Both the parent row and its child's row must vanish, as deletion cascades to children.
        await("the rows gone", () -> Optional.of(true).filter(b -> row("Login shells").isEmpty()
                && row("/bin/bash").isEmpty()));
        // reset then init reloads the storage from the data dir, standing in for a restart.
        DataStorage.reset();
        DataStorage.init();
        StoreViewState.get().triggerStoreListUpdate();
        assertTrue(DataStorage.get().getStoreEntryIfPresent(shells.getUuid()).isEmpty());
        // No child entry comes back either, so the children were removed from disk, not just
        // hidden.
        assertTrue(children.stream().allMatch(c -> DataStorage.get().getStoreEntryIfPresent(c.getUuid()).isEmpty()));
    }

    @Test
    void scanButtonRunsEachChosenScanAlsoAfterOneFails() throws Exception {
        var storage = DataStorage.get();
        var bin = Files.createDirectories(AppProperties.get().getDataDir().resolve("bin"));
        for (var standIn : List.of("aws", "hcloud")) {
            Files.copy(Path.of("stubs", "bin", standIn), bin.resolve(standIn), StandardCopyOption.REPLACE_EXISTING);
        }
        // Without a token, the Hetzner Cloud scan asks for one
        var hcloudConfig = DataStorageSyncHandler.getInstance().getDataFile(Path.of("hcloud-config.toml"));
        // An empty hcloud config file holds no token.
        Files.writeString(hcloudConfig, "");
        var local = await("the local machine", () -> row(storage.local().getName()));
        PlatformThread.runLaterIfNeededBlocking(() -> button(local, "scan").orElseThrow().fire());
        var dialog = await("the scan dialog", () -> dialog("Scan"));
        // The scan rows to tick, matched by the start of each checkbox's text.
        var chosen = List.of("Hetzner Cloud", "AWS connections", "Installed shells");
        // The scan dialog fills in and enables its checkboxes over time, so the test waits until
        // each chosen one exists and is enabled.
        await("the shells found", () -> Optional.of(checkBoxes(dialog))
                .filter(boxes -> chosen.stream().allMatch(name -> boxes.stream()
                        .anyMatch(c -> c.getText().startsWith(name) && !c.isDisabled()))));
        // Hetzner Cloud first, which fails, as a user may leave out what the other scans offer
        PlatformThread.runLaterIfNeededBlocking(() -> {
            // Clearing every box first leaves exactly the three chosen scans ticked, whatever the
            // dialog preselected.
            checkBoxes(dialog).forEach(c -> c.setSelected(false));
            chosen.forEach(name -> checkBoxes(dialog).stream()
                    .filter(c -> c.getText().startsWith(name))
                    .forEach(c -> c.setSelected(true)));
            button(dialog.getScene().getRoot(), "OK").orElseThrow().fire();
        });
        // With no token in the config, the hcloud scan opens its login prompt.
        var login = await("the token prompt", () -> dialog("Hetzner Cloud login"));
        // Cancelling the prompt makes that scan fail, which produces the error dialog awaited
        // next.
        PlatformThread.runLaterIfNeededBlocking(() -> button(login.getScene().getRoot(), "Cancel").orElseThrow().fire());
        var error = await("the error of the Hetzner Cloud scan", () -> dialog("Error"));
        PlatformThread.runLaterIfNeededBlocking(error::close);

        // The aws scan still adds its row after the earlier scan failed, so one failing scan
        // doesn't stop the rest.
        var aws = await("the row of AWS connections", () -> row("AWS connections"));
        // The installed shells scan adds a ShellEnvironmentStore on the local host for each shell
        // it finds; this assumes zsh and fish are installed.
        for (var shell : List.of(ShellDialects.ZSH, ShellDialects.FISH)) {
            await("the row of " + shell.getId(), () -> AppMainWindow.get().getStage().getScene().getRoot()
                    .lookupAll(".store-entry-comp").stream()
                    .filter(n -> ((DataStoreEntry) n.getUserData()).getStore() instanceof ShellEnvironmentStore s
                            && s.getShell() == shell && storage.local().ref().equals(s.getHost()))
                    .findFirst());
        }
        storage.deleteStoreEntry((DataStoreEntry) aws.getUserData());
        storage.getStoreEntries().stream()
                .filter(e -> e.getName().equals("Hetzner Cloud"))
                .toList()
                .forEach(storage::deleteStoreEntry);
        Files.delete(hcloudConfig);
        Files.delete(bin.resolve("aws"));
        Files.delete(bin.resolve("hcloud"));
    }

    /**
     * Looks up the check boxes anew on each call, so it reflects what the dialog currently shows.
     */
    private static List<CheckBox> checkBoxes(Stage dialog) {
        return dialog.getScene().getRoot().lookupAll(".check-box").stream().map(n -> (CheckBox) n).toList();
    }

    @Test
    void actionErrorsAreShownInTheErrorDialog() throws Exception {
        var storage = DataStorage.get();
        // A nushell environment on the local host; as the validation test shows, nu is absent
        // here, so no session of it can start.
        var missingShell = storage.addStoreIfNotPresent("Missing shell", new ShellEnvironmentStore(
                null, storage.local().ref(), ShellDialects.NUSHELL, false, null, List.of(), false));
        // Its host is that environment, so listing children has to open a shell that can't start.
        storage.addStoreIfNotPresent(
                "Unreachable login shells", LoginShellsStore.builder().host(missingShell.ref()).build());
        StoreViewState.get().triggerStoreListUpdate();
        var row = await("the row", () -> row("Unreachable login shells"));
        // The failed refresh surfaces as an error dialog rather than a silent empty list.
        PlatformThread.runLaterIfNeededBlocking(() -> button(row, "refreshChildren").orElseThrow().fire());
        var error = await("the error dialog", () -> dialog("Error"));
        PlatformThread.runLaterIfNeededBlocking(error::close);
    }

    @Test
    void browseButtonOpensTheFilesOfTheLocalMachine() throws Exception {
        // A directory holding one file and one subdirectory, so the listing should contain exactly
        // two names.
        var dir = Files.createTempDirectory("miraria-browse");
        Files.createDirectory(dir.resolve("sub"));
        Files.writeString(dir.resolve("a.txt"), "a");
        var local = await("the local machine", () -> row(DataStorage.get().local().getName()));
        PlatformThread.runLaterIfNeededBlocking(() -> button(local, "browseFiles").orElseThrow().fire());
        var browser = await("the file browser", () -> dialog("Files"));
        // The path field exists only once the browser tab has loaded, so it is awaited before use.
        var path = (TextField) await("the tab", () -> Optional.ofNullable(browser.getScene().lookup("#browser-path")));
        @SuppressWarnings("unchecked")
        var list = (ListView<BrowserEntry>) browser.getScene().lookup("#browser-entries");
        PlatformThread.runLaterIfNeededBlocking(() -> {
            path.setText(dir.toString());
            // An ActionEvent submits the typed path, as Enter would.
            path.fireEvent(new ActionEvent());
        });
        // Polled until both names appear, since the listing loads in the background.
        await("the directory's entries", () -> Optional.of(list.getItems().stream().map(BrowserEntry::getFileName).toList())
                .filter(names -> names.containsAll(List.of("a.txt", "sub"))));

        // A path that doesn't exist is reported, and the tab stays where it was
        PlatformThread.runLaterIfNeededBlocking(() -> {
            // A child of the temp dir that was never created.
            path.setText(dir.resolve("missing").toString());
            path.fireEvent(new ActionEvent());
        });
        var error = await("the error dialog", () -> dialog("Error"));
        PlatformThread.runLaterIfNeededBlocking(error::close);
        // Still the two entries of the earlier directory: the failed navigation left the listing
        // unchanged.
        assertEquals(2, list.getItems().size());
    }

    @Test
    void preferencesWindowShowsTheCategoriesAndKeepsAChangeAfterARestart() throws Exception {
        // The temp directory's name makes the remote differ on each run, so the later checks can't
        // pass on a value left by an earlier one.
        var remote = "https://localhost/" + Files.createTempDirectory("miraria-remote").getFileName() + "/storage.git";
        PlatformThread.runLaterIfNeededBlocking(
                () -> ((Button) AppMainWindow.get().getStage().getScene().lookup("#preferences")).fire());
        var prefs = await("the preferences", () -> dialog("Preferences"));
        var texts = new ArrayList<String>();
        PlatformThread.runLaterIfNeededBlocking(() -> prefs.getScene().getRoot().lookupAll(".label")
                .forEach(l -> texts.add(((Labeled) l).getText())));
        // The message on failure lists every label text found, to show which category is missing.
        assertTrue(texts.containsAll(List.of("Git storage", "Git remote repository", "Git username", "SSH",
                "X11 WSL instance")), texts.toString());

        var field = (TextField) await("the remote's field", () -> prefs.getScene().getRoot().lookupAll(".text-field")
                .stream()
                .findFirst());
        PlatformThread.runLaterIfNeededBlocking(() -> {
            field.setText(remote);
            // An Enter key press on the field, as a user confirms the typed remote.
            field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });

        // An https remote's password is chosen and set once its username is typed
        var password = (ComboBox<Class<?>>) await("the git password's choice", () -> Optional.ofNullable(
                prefs.getScene().getRoot().lookup(".delayed-init-comp .choice-comp")));
        PlatformThread.runLaterIfNeededBlocking(() -> {
            ((TextField) prefs.getScene().getRoot().lookupAll(".text-field").toArray()[1]).setText("git-user");
            // The password choice turns enabled once a username is set.
            assertFalse(password.isDisabled());
            password.setValue(SecretInPlaceStrategy.class);
        });
        PlatformThread.runLaterIfNeededBlocking(() -> {
            ((PasswordField) prefs.getScene().getRoot().lookup(".password-field")).setText("git-secret");
            // Closing the window is what makes the preferences file hold the changes checked next.
            prefs.close();
        });
        var file = AppProperties.get().getDataDir().resolve("settings").resolve("preferences.json");
        assertTrue(Files.readString(file).contains(remote));
        // (?s) lets . span line breaks, so this matches only if the username entry "git-user"
        // appears before an "inPlace" value anywhere later in the file.
        assertTrue(Files.readString(file).matches("(?s).*\"gitUsername\" : \"git-user\".*\"inPlace\".*"));

        // Reloading the preferences from the file shows the remote survives a restart.
        AppPrefs.reset();
        AppPrefs.init();
        assertEquals(remote, AppPrefs.get().storageGitRemote().get());
        // Clears the remote again so later tests don't start with a git remote set.
        AppPrefs.get().setFromExternal(AppPrefs.get().storageGitRemote(), null);
    }

    /**
     * A store whose children can be refreshed by hand, as no such store of the build runs without its service:
     * the login shells of its host.
     */
    @JsonTypeName("testLoginShells")
    @Value
    @Builder
    @Jacksonized
    public static class LoginShellsStore implements FixedHierarchyStore {

        /**
         * The shell whose /etc/shells is read; it may be any stored shell entry, such as the local
         * machine.
         */
        DataStoreEntryRef<ShellStore> host;

        @Override
        public List<DataStoreEntryRef<LoginShellStore>> listChildren() throws Exception {
            // Reuses the host's running session or starts one; a host that can't start makes this
            // throw.
            var sc = host.getStore().getOrStartSession();
            // Keeps lines starting with a slash, then distinct drops repeats, so a file listing
            // /bin/bash twice yields one child. Each path becomes a new entry named by that path.
            return sc.command("grep '^/' /etc/shells").readStdoutOrThrow().lines()
                    .distinct()
                    .map(path -> DataStoreEntry.createNew(path, LoginShellStore.builder().path(path).build())
                            .<LoginShellStore>ref())
                    .toList();
        }
    }

    /**
     * A leaf child that only remembers the path of one login shell.
     */
    @JsonTypeName("testLoginShell")
    @Value
    @Builder
    @Jacksonized
    public static class LoginShellStore implements FixedChildStore {

        String path;
    }

    /**
     * Registers LoginShellsStore under the same id as its JSON type name.
     */
    public static class LoginShellsProvider implements DataStoreProvider {

        @Override
        public String getId() {
            return "testLoginShells";
        }

        @Override
        public List<Class<?>> getStoreClasses() {
            return List.of(LoginShellsStore.class);
        }
    }

    /**
     * Registers LoginShellStore, again under the id matching its JSON type name.
     */
    public static class LoginShellProvider implements DataStoreProvider {

        @Override
        public String getId() {
            return "testLoginShell";
        }

        @Override
        public List<Class<?>> getStoreClasses() {
            return List.of(LoginShellStore.class);
        }
    }
}
