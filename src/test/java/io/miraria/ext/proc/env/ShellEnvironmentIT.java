/*
 * Starts a local SSH server and adds an entry named environment host that logs in with the
 * server's user and password, and starts the wsl command. Tests check what the scan offers and
 * adds under that host, and an elevated environment that reuses the host's password for sudo. They
 * also check a local environment running as another user, scripts picked in the GUI creation
 * dialogs, the default-environment action, a fish environment that ends with its command, and WSL
 * distributions. environments() flattens the host's environment groups, and opportunities()
 * returns what a scan preselects. Several tests delete the entries they add in finally blocks;
 * stop deletes the host, closes the server and shuts the app down.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.action.impl.ScanHubLeafProvider;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQueryResult;
import io.miraria.app.secret.SecretUserInteraction;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.proc.command.TerminalCommandStore;
import io.miraria.ext.proc.ssh.SshServer;
import io.miraria.ext.proc.ssh.SshStore;
import io.miraria.ext.proc.wsl.WslHelper;
import io.miraria.ext.proc.wsl.WslHostStore;
import io.miraria.ext.proc.user.VaultDialogs;
import io.miraria.ext.proc.wsl.WslInstanceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Shell environments of an SSH host that logs in as a user with a sudo password: what a scan adds, an elevated
 * environment, another user's environment, the default environment that a launch opens, and a WSL distribution
 * through the {@code wsl} stand-in of {@code stubs/bin}.
 */
class ShellEnvironmentIT {

    /**
     * One server for all tests; stop closes it.
     */
    private static SshServer server;
    private static DataStoreEntry host;

    @BeforeAll
    static void start() throws Exception {
        server = SshServer.start();
        StandInDaemon.start("wsl");
        // Entries of that name from earlier runs are removed, so the entry added below is new and
        // uses this server's port.
        DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getName().equals("environment host"))
                .toList()
                .forEach(DataStorage.get()::deleteStoreEntry);
        // The host stores the server's password in place, and the elevated test expects sudo to
        // reuse it.
        var password = new SecretInPlaceStrategy(InPlaceSecretValue.of(SshServer.PASSWORD));
        host = DataStorage.get().addStoreIfNotPresent("environment host", SshStore.builder()
                .host(HostAddress.of("127.0.0.1"))
                .port(server.port)
                .identity(IdentityValue.of(SshServer.USER, password, new NoIdentityStrategy()))
                .useGatewayWithProxyJump(false)
                .build());
    }

    @AfterAll
    static void stop() throws Exception {
        DataStorage.get().deleteStoreEntry(host);
        server.close();
        AppOperationMode.shutdown();
    }

    /**
     * Takes the children of every environment group under the host; the cast assumes every group
     * child is a ShellEnvironmentStore and throws ClassCastException otherwise.
     */
    private static List<ShellEnvironmentStore> environments() {
        var storage = DataStorage.get();
        return storage.getStoreChildren(host).stream()
                .filter(e -> e.getStore() instanceof ShellEnvironmentGroupStore)
                .flatMap(group -> storage.getStoreChildren(group).stream())
                .map(e -> (ShellEnvironmentStore) e.getStore())
                .toList();
    }

    /**
     * The scan fills all with every opportunity and selected with the preselected ones; only the
     * preselected ones are returned.
     */
    private static List<ScanProvider.ScanOpportunity> opportunities() throws Exception {
        var all = FXCollections.<ScanProvider.ScanOpportunity>observableArrayList();
        var selected = FXCollections.<ScanProvider.ScanOpportunity>observableArrayList();
        // The session used for the scan is closed right after it.
        try (var sc = host.<ShellStore>ref().getStore().standaloneControl().start()) {
            ScanHubLeafProvider.ALL_PROVIDERS.scan(all, selected, host, sc);
        }
        return selected;
    }

    @Test
    void scanAddsTheShellsTheLoginEnvironmentAndRoot() throws Throwable {
        var chosen = opportunities();
        // Compares providers by class, since each opportunity carries its own provider instance.
        var providers = chosen.stream().map(o -> o.getProvider().getClass()).collect(Collectors.toSet());
        assertTrue(providers.containsAll(
                Set.of(ShellScanProvider.class, LoginEnvironmentScanProvider.class, RootScanProvider.class)), providers.toString());
        // The Windows environments check the system first and offer nothing here
        assertFalse(providers.contains(CygwinScanProvider.class) || providers.contains(Msys2ScanProvider.class)
                || providers.contains(GitWindowsScanProvider.class), providers.toString());

        try (var sc = host.<ShellStore>ref().getStore().standaloneControl().start()) {
            for (var o : chosen) {
                // Only these three providers scan, so other preselected ones add no entries.
                if (Set.of(ShellScanProvider.class, LoginEnvironmentScanProvider.class, RootScanProvider.class)
                        .contains(o.getProvider().getClass())) {
                    o.getProvider().scan(host, sc);
                }
            }
        }
        var found = environments();
        var shells = found.stream().map(ShellEnvironmentStore::getShell).collect(Collectors.toSet());
        // The host offers zsh, fish and bash, and the shell scan adds an environment for each.
        assertTrue(shells.containsAll(Set.of(ShellDialects.ZSH, ShellDialects.FISH, ShellDialects.BASH)), shells.toString());
        // Besides the per-shell entries there must be one elevated and one plain environment, both
        // without a shell of their own.
        assertTrue(found.stream().anyMatch(e -> e.isElevated() && e.getShell() == null), found.toString());
        assertTrue(found.stream().anyMatch(e -> !e.isElevated() && e.getShell() == null), found.toString());

        // What is there already is not offered again
        var again = opportunities().stream().map(o -> o.getProvider().getClass()).collect(Collectors.toSet());
        // A second scan must not preselect root or login again once those entries exist.
        assertFalse(again.contains(RootScanProvider.class) || again.contains(LoginEnvironmentScanProvider.class), again.toString());
    }

    @Test
    void elevatedEnvironmentRunsAsRootThroughSudo() throws Exception {
        // An elevated environment on the SSH host, added under it as sudo.
        var root = DataStorage.get().addStoreIfNotPresent(host, "sudo",
                ShellEnvironmentStore.builder().host(host.ref()).elevated(true).build());
        // The user confirms that the host's stored password is used for sudo, and is asked for no password
        var confirmed = new ArrayList<String>();
        SecretManager.setUserInteraction(new SecretUserInteraction() {
            @Override
            public SecretQueryResult query(String prompt, boolean dontCache) {
                // Every password query is cancelled, so the command succeeds only if sudo takes
                // the host's stored password after the confirmation.
                return SecretQueryResult.cancelled();
            }

            @Override
            public boolean confirm(String message) {
                confirmed.add(message);
                return true;
            }
        });
        try (var sc = root.<ShellStore>ref().getStore().standaloneControl().start()) {
            assertEquals("root", sc.command("id -un").readStdoutOrThrow());
            // The first confirmation must name sudo's prompt for the server's user.
            assertTrue(confirmed.getFirst().contains("[sudo] password for " + SshServer.USER), confirmed.toString());
        } finally {
            // Runs even when an assertion fails, so neither the interaction nor the entry outlives
            // the test.
            SecretManager.setUserInteraction(null);
            DataStorage.get().deleteStoreEntry(root);
        }
    }

    @Test
    void environmentRunsAsAnotherUser() throws Exception {
        var storage = DataStorage.get();
        // A local environment that switches to the server's user, so that user must exist on this
        // machine.
        var other = storage.addStoreIfNotPresent(storage.local(), "as " + SshServer.USER,
                ShellEnvironmentStore.builder().host(storage.local().ref()).user(SshServer.USER).build());
        try (var sc = other.<ShellStore>ref().getStore().standaloneControl().start()) {
            assertEquals(SshServer.USER, sc.command("id -un").readStdoutOrThrow());
            // Its terminal runs the init script, which the other user must be able to read
            var out = StandInDaemon.launch("'as " + SshServer.USER + "'", "'echo as-$(id -un)'",
                    o -> o.contains("as-" + SshServer.USER));
            assertTrue(out.contains("as-" + SshServer.USER), out);
        } finally {
            storage.deleteStoreEntry(other);
        }
    }

    /**
     * Adds a script from the add menu with its commands, as an init script and, if asked, as a default script.
     */
    private static DataStoreEntry addScript(String name, String commands, boolean defaultScript) throws Exception {
        var dialog = StandInDaemon.creationDialog("script");
        // JavaFX controls must be changed on the FX thread, and the blocking call waits until the
        // dialog has been filled and confirmed.
        PlatformThread.runLaterIfNeededBlocking(() -> {
            var root = dialog.getScene().getRoot();
            ((TextField) root.lookup(".text-field")).setText(name);
            ((TextArea) root.lookup(".text-area")).setText(commands);
            // Switches on the first toggle for an init script and also the second for a default
            // script.
            root.lookupAll(".toggle-switch").stream()
                    .limit(defaultScript ? 2 : 1)
                    .forEach(t -> ((ToggleButton) t).setSelected(true));
            VaultDialogs.press(dialog, "OK");
        });
        // Waits until the entry of that name has been stored and returns it.
        return StandInDaemon.await(name, () -> DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getName().equals(name))
                .findFirst());
    }

    @Test
    @SuppressWarnings("unchecked")
    void scriptsRunInTheirEnvironmentInEveryShellAndBeforeACommand() throws Exception {
        // The creation dialogs below are opened only after the switch to GUI mode.
        AppOperationMode.switchTo(AppOperationMode.GUI);
        var storage = DataStorage.get();
        // The products 42 and 49 appear only when the shell runs the script, not in its text, so
        // seeing them proves the script ran.
        var greet = addScript("greet", "echo init-$((6*7))", false);
        var always = addScript("always", "echo default-$((7*7))", true);
        var mapper = JacksonMapper.getDefault();
        // Writing the store as DataStore and reading it back must give an equal store, so the
        // script keeps all its fields when stored.
        var stored = mapper.writerFor(DataStore.class).writeValueAsString(greet.getStore());
        assertEquals(greet.getStore(), mapper.readValue(stored, DataStore.class));

        var dialog = StandInDaemon.creationDialog("shellEnvironment");
        // Opens the picker's popup, selects the item whose ref resolves to greet and closes it;
        // orElseThrow fails if greet is not offered.
        Runnable pickGreet = () -> {
            var picker = (ComboBox<DataStoreEntryRef<?>>)
                    dialog.getScene().getRoot().lookup(".store-list-choice-comp .store-choice-comp");
            picker.show();
            picker.setValue(picker.getItems().stream().filter(r -> r.get().equals(greet)).findFirst().orElseThrow());
            picker.hide();
        };
        PlatformThread.runLaterIfNeededBlocking(() -> {
            ((TextField) dialog.getScene().getRoot().lookup(".text-field")).setText("with scripts");
            pickGreet.run();
        });
        // A script removed from the list can be picked again
        PlatformThread.runLaterIfNeededBlocking(() -> {
            // Removes the pick, then picks again, which fails if greet is no longer offered.
            VaultDialogs.press(dialog, "x");
            pickGreet.run();
        });
        // OK is pressed in its own FX task, after the second pick has finished.
        PlatformThread.runLaterIfNeededBlocking(() -> VaultDialogs.press(dialog, "OK"));
        var environment = StandInDaemon.await("the environment", () -> storage.getStoreEntries().stream()
                .filter(e -> e.getName().equals("with scripts"))
                .findFirst());
        try {
            // Reading stops once ran-25, the output of the launched command, appears.
            var out = StandInDaemon.launch("'with scripts'", "'echo ran-$((5*5))'", o -> o.contains("ran-25"));
            // indexOf gives -1 when the text is missing, so the first check is needed for the
            // ordering check to mean anything: the init script must print before the command runs.
            assertTrue(out.indexOf("init-42") >= 0 && out.indexOf("init-42") < out.indexOf("ran-25"), out);
            var ssh = StandInDaemon.launch("'environment host'", "'echo ssh-$((3*3))'", o -> o.contains("ssh-9"));
            // The SSH host has no scripts of its own, so default-49 can only come from the default
            // script, which runs in every shell.
            assertTrue(ssh.contains("default-49"), ssh);

            var command = TerminalCommandStore.builder()
                    .host(storage.local().ref())
                    .scripts(List.of(greet.ref()))
                    .cmd("echo command")
                    .build();
            // Reuses the local session, or starts it when none is running.
            var sc = storage.local().<ShellStore>ref().getStore().getOrStartSession();
            // The output must be exactly the script's line followed by the command's, so the
            // script runs first and the default script prints nothing here.
            assertEquals("init-42\ncommand", sc.command(command.buildCommand(sc)).readStdoutOrThrow());
        } finally {
            // The environment is deleted before the scripts it refers to.
            storage.deleteStoreEntry(environment);
            storage.deleteStoreEntry(always);
            storage.deleteStoreEntry(greet);
        }
    }

    @Test
    void launchOpensTheDefaultEnvironment() throws Exception {
        var zsh = DataStorage.get().addStoreIfNotPresent(host, "zsh",
                ShellEnvironmentStore.builder().host(host.ref()).shell(ShellDialects.ZSH).build());
        // The first call makes the zsh environment the host's default, so replace resolves the
        // host to it.
        new ShellEnvironmentDefaultActionProvider().createAction(zsh.ref()).executeImpl();
        assertEquals(zsh, ProcessControlProvider.get().replace(host.<ShellStore>ref()).get());

        // (?s) lets .* span lines; a digit after zsh- shows ZSH_VERSION was set in the launched
        // shell.
        var out = StandInDaemon.launch("'environment host'", "'echo zsh-$ZSH_VERSION'", o -> o.matches("(?s).*zsh-\\d.*"));
        assertTrue(out.matches("(?s).*zsh-\\d.*"), out);

        // A second call on the same environment switches back, and replace again gives the host
        // itself.
        new ShellEnvironmentDefaultActionProvider().createAction(zsh.ref()).executeImpl();
        assertEquals(host, ProcessControlProvider.get().replace(host.<ShellStore>ref()).get());
    }

    @Test
    void fishEnvironmentEndsAfterTheLaunchedCommand() throws Exception {
        var storage = DataStorage.get();
        var fish = storage.addStoreIfNotPresent(storage.local(), "fish",
                ShellEnvironmentStore.builder().host(storage.local().ref()).shell(ShellDialects.FISH).build());
        try {
            var started = System.currentTimeMillis();
            // The predicate never matches, so the output is read until the terminal ends.
            var out = StandInDaemon.launch("fish", "'echo fish-$FISH_VERSION'", o -> false);
            assertTrue(out.matches("(?s).*fish-\\d.*"), out);
            // The terminal's shell ends with the command instead of waiting for input until the reader gives up
            assertTrue(System.currentTimeMillis() - started < 45_000, out);
        } finally {
            storage.deleteStoreEntry(fish);
        }
    }

    @Test
    void wslDistributionsAreListedAndOpened() throws Exception {
        var local = LocalShell.getShell();
        // A random name keeps the distribution apart from ones left by other runs.
        var name = "Test-" + UUID.randomUUID().toString().substring(0, 8);
        // The state folder is the variable's value if set, else a folder under TMPDIR, else under
        // /tmp.
        var state = local.command("echo \"${MIRARIA_WSL_STATE:-${TMPDIR:-/tmp}/miraria-wsl}\"").readStdoutOrThrow();
        // The listing below expects a distribution of that name once this folder exists.
        local.command("mkdir -p '" + state + "/" + name + "'").execute();
        var storage = DataStorage.get();
        var wsl = storage.addStoreIfNotPresent("WSL", WslHostStore.builder().host(storage.local().ref()).build());
        try {
            var listed = WslHelper.listDistributions(local).stream()
                    .filter(d -> d.getName().equals(name))
                    .findFirst()
                    .orElseThrow();
            // A newly listed distribution is Stopped and has version 2.
            assertEquals("Stopped", listed.getState());
            assertEquals(2, listed.getVersion());

            var distribution = storage.addStoreIfNotPresent(wsl, name,
                    WslInstanceStore.builder().host(wsl.ref()).distribution(name).build());
            try (var sc = distribution.<ShellStore>ref().getStore().standaloneControl().start()) {
                assertEquals("inside", sc.command("echo inside").readStdoutOrThrow());
                // While its shell is open, the distribution is listed as Running.
                assertEquals("Running", WslHelper.listDistributions(local).stream()
                        .filter(d -> d.getName().equals(name))
                        .findFirst()
                        .orElseThrow()
                        .getState());
            }
        } finally {
            // The WSL entry is deleted first, then the distribution's folder, so the listing no
            // longer offers it.
            storage.deleteStoreEntry(wsl);
            local.command("rm -rf '" + state + "/" + name + "'").execute();
        }
    }
}
