package io.miraria.ext.proc.tailscale;

import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.CloudSetupProvider;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;
import io.miraria.ext.proc.ssh.SshServer;
import io.miraria.ext.proc.teleport.TshInstallStore;
import io.miraria.ext.proc.user.VaultDialogs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tailscale through the {@code tailscale} stand-in of {@code stubs/bin}: this machine joined the tailnet "home" as two
 * devices and then under its own host name, which resolves to it as the tailnet's name of a device would, and a
 * second tailnet "work" as a fourth.
 */
class TailscaleIT {

    /**
     * Install entry that the cloud setup adds under the local store; all tests read it and stop
     * deletes it.
     */
    private static DataStoreEntry install;

    @BeforeAll
    static void start() throws Throwable {
        StandInDaemon.start("tailscale");

        LocalShell.getShell().command("rm -rf \"${TMPDIR:-/tmp}/miraria-tailscale\" && tailscale login --auth-key"
                + " tskey-auth-home-1 --hostname nas && tailscale login --auth-key tskey-auth-work-1 --hostname laptop"
                + " && tailscale login --auth-key tskey-auth-home-1 --hostname desktop"
                + " && tailscale login --auth-key tskey-auth-home-1 --hostname \"$(hostname)\"").execute();

        // As the add menu's "Cloud setup" does
        cloud("tailscale").setup();
        // The first TailscaleInstallStore child of the local store is taken; orElseThrow fails the
        // whole class if the setup added none.
        var local = DataStorage.get().local();
        install = DataStorage.get().getStoreChildren(local).stream()
                .filter(e -> e.getStore() instanceof TailscaleInstallStore)
                .findFirst()
                .orElseThrow();
        // Refreshing the install lists its tailnets as children, which every child(install, ...)
        // call in the tests needs.
        DataStorage.get().refreshChildrenOrThrow(install);
    }

    @AfterAll
    static void stop() throws Exception {
        // Removes the same state directory the setup cleared, so a later run starts fresh too.
        LocalShell.getShell().command("rm -rf \"${TMPDIR:-/tmp}/miraria-tailscale\"").execute();
        DataStorage.get().deleteStoreEntry(install);
        AppOperationMode.shutdown();
    }

    /**
     * Returns the cloud setup provider whose id matches exactly; throws NoSuchElementException
     * when no provider has it.
     */
    private static CloudSetupProvider cloud(String id) {
        return CloudSetupProvider.getAll().stream().filter(c -> c.getId().equals(id)).findFirst().orElseThrow();
    }

    /**
     * Finds a child entry by exact name; on a miss the AssertionError message lists the children
     * that are present, so a failure shows what was listed instead.
     */
    private static DataStoreEntry child(DataStoreEntry parent, String name) {
        return DataStorage.get().getStoreChildren(parent).stream()
                .filter(e -> e.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new AssertionError(name + " not in " + DataStorage.get().getStoreChildren(parent)));
    }

    @Test
    void tailnetsAndTheirDevicesAreListed() throws Exception {
        var home = child(install, "home");
        var nas = (TailscaleDeviceState) child(home, "nas").getStorePersistentState();
        assertEquals("Online", nas.getState());
        assertTrue(nas.getAddress().getAvailable().contains("100.64.0.1"), nas.getAddress().toString());
        // The lookup alone is the check: child throws an AssertionError if the home tailnet lists
        // no desktop device.
        child(home, "desktop");
    }

    @Test
    void setupWithoutTheCloudsToolShowsHowToInstallIt() throws Throwable {
        // The toolkit is needed because the setup shows a dialog that is awaited below.
        PlatformThread.startToolkit();
        // Deleting the tsh binary from the data directory's bin folder means the teleport setup
        // finds no tool. It is then expected to show a "Teleport" dialog and to add no
        // TshInstallStore.
        Files.deleteIfExists(Path.of(System.getProperty("io.miraria.app.dataDir"), "bin", "tsh"));
        cloud("teleport").setup();
        VaultDialogs.press(VaultDialogs.await("Teleport", null), "OK");
        assertTrue(DataStorage.get().getStoreChildren(DataStorage.get().local()).stream()
                .noneMatch(e -> e.getStore() instanceof TshInstallStore));
    }

    @Test
    void loggedOutTailnetOpensTheLoginInATerminal() throws Exception {
        PlatformThread.startToolkit();
        var home = child(install, "home");
        // The refresh runs while still logged in, and only then are the open terminals
        // snapshotted. That way only a terminal started by the logged-out refresh passes the
        // filter below.
        DataStorage.get().refreshChildrenOrThrow(home);
        var before = StandInDaemon.terminals();
        // The finally block logs back in under the host name, so later tests see the tailnet as
        // the setup left it.
        LocalShell.getShell().command("tailscale logout").execute();
        try {
            DataStorage.get().refreshChildrenOrThrow(home);
            // Waits for a terminal process missing from the snapshot, checks that its arguments
            // name "Tailscale login", and destroys it so it does not outlive the test.
            var terminal = StandInDaemon.await("the login terminal",
                    () -> StandInDaemon.terminals().stream().filter(p -> !before.contains(p)).findFirst());
            assertTrue(terminal.info().arguments().map(List::of).orElseThrow().contains("Tailscale login"));
            terminal.destroy();
        } finally {
            LocalShell.getShell().command("tailscale login --auth-key tskey-auth-home-1 --hostname \"$(hostname)\"")
                    .execute();
        }
    }

    @Test
    void deviceOpensAsSshConnectionWithThePortAndLoginOfItsEditDialog() throws Exception {
        // The host name read here is the device name that the setup's last login registered.
        var host = LocalShell.getShell().command("hostname").readStdoutOrThrow();
        var device = child(child(install, "home"), host);
        try (var server = SshServer.start()) {
            // The device's row and its edit button exist only in the GUI, so the mode switches
            // before the row is awaited; firing runs on the platform thread and blocks until it is
            // done.
            AppOperationMode.switchTo(AppOperationMode.GUI);
            var row = StandInDaemon.await("the device's row", () -> StandInDaemon.row(host));
            PlatformThread.runLaterIfNeededBlocking(() -> StandInDaemon.button(row, "edit").orElseThrow().fire());
            var dialog = VaultDialogs.await("Edit connection", null);
            // The device has no Tailscale SSH: its own SSH server, with the server's port and a login with a key
            StandInDaemon.choose(dialog, KeyFileStrategy.class);
            VaultDialogs.type(dialog, host, String.valueOf(server.port), SshServer.USER, server.clientKey.toString());
            VaultDialogs.press(dialog, "OK");
            // Waits until the device's stored port equals the server's port, which shows the
            // dialog's edit reached the entry; the next assertion checks that storage holds this
            // same entry under the device's UUID.
            StandInDaemon.await("the changed device", () -> Optional.of(device)
                    .filter(d -> ((TailscaleDeviceStore) d.getStore()).getPort() == server.port));
            assertEquals(device, DataStorage.get().getStoreEntry(device.getUuid()));
            // A shell opened through the device's store must log in as the server's user, which
            // proves the port and key from the dialog were used.
            try (var sc = device.<ShellStore>ref().getStore().standaloneControl().start()) {
                assertEquals(SshServer.USER, sc.command("whoami").readStdoutOrThrow());
            }
        }
    }

    @Test
    void listedDeviceOpensAsSshConnection() throws Exception {
        // As listed, before its dialog sets a login: the device has no identity of its own
        var out = StandInDaemon.launch("nas", "true", o -> o.contains("hostname nas"));
        assertTrue(out.contains("Could not resolve hostname nas"), out);
    }

    @Test
    void aSecondTailnetNeedsALicence() {
        // Refreshes both tailnets and counts the refusals. Exactly one may fail with
        // LicenseRequiredException, thrown either directly or as the cause; the test does not fix
        // which tailnet that is.
        var refused = 0;
        for (var name : new String[] {"home", "work"}) {
            try {
                DataStorage.get().refreshChildrenOrThrow(child(install, name));
            } catch (Exception e) {
                assertTrue(e instanceof LicenseRequiredException || e.getCause() instanceof LicenseRequiredException,
                        e.toString());
                refused++;
            }
        }
        assertEquals(1, refused);
    }
}
