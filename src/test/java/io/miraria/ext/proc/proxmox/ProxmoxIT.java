/*
 * Integration tests of VM and container support against a node made of the local machine, where
 * qm, pct, pvesh, pveversion and lxc-info come from stubs/bin. Setup creates VM 9100 and container
 * 9101 with names that carry a random suffix. It then scans the local machine for the node entry
 * and refreshes its children, and the tests look guests up by name through child. All tests share
 * this node and its guests. Several change guest or node state (start, stop, container stop,
 * subscription file) and undo it in finally blocks.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.base.store.StoreStartActionProvider;
import io.miraria.ext.base.store.StoreStopActionProvider;
import io.miraria.ext.proc.user.VaultDialogs;
import io.miraria.ext.proc.vm.VmCopyIpActionProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The local machine as a Proxmox node, through the stand-ins qm, pct, pvesh, pveversion and lxc-info of
 * {@code stubs/bin}: a VM and a container, whose guest is this machine.
 */
class ProxmoxIT {

    /**
     * Eight hex characters of a random UUID keep this run's guest names apart from leftovers of
     * other runs, since child matches names exactly.
     */
    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    /**
     * The node entry found by the scan in start. Every guest lookup goes through its children.
     */
    private static DataStoreEntry node;

    @BeforeAll
    static void start() throws Exception {
        StandInDaemon.start("qm", "pct", "pvesh", "pveversion", "lxc-info");

        var sc = LocalShell.getShell();
        // The state directory under TMPDIR, or /tmp when it is unset, is wiped first. The && chain
        // stops at the first failing command. The container is started here so that the listing
        // test sees it running.
        sc.command("rm -rf \"${TMPDIR:-/tmp}/miraria-proxmox\" && qm create 9100 --name web-" + SUFFIX
                + " && pct create 9101 local:vztmpl/debian.tar.zst --hostname ct-" + SUFFIX + " && pct start 9101")
                .execute();

        var local = DataStorage.get().local();
        // The scan adds the node under the local entry. The first child whose store is a
        // ProxmoxInstallStore is taken, and orElseThrow fails setup if the scan added none.
        new ProxmoxScanProvider().scan(local, sc);
        node = DataStorage.get().getStoreChildren(local).stream()
                .filter(e -> e.getStore() instanceof ProxmoxInstallStore)
                .findFirst()
                .orElseThrow();
        // This refresh lists the VM and the container as children, which child then finds by name.
        DataStorage.get().refreshChildrenOrThrow(node);
    }

    @AfterAll
    static void stop() throws Exception {
        // Removes the state directory and both guests' config files under /etc/pve, then the node
        // entry, before shutting the application down.
        LocalShell.getShell().command("rm -rf \"${TMPDIR:-/tmp}/miraria-proxmox\" /etc/pve/qemu-server/9100.conf"
                + " /etc/pve/lxc/9101.conf").execute();
        DataStorage.get().deleteStoreEntry(node);
        AppOperationMode.shutdown();
    }

    /**
     * Finds a direct child of the node by exact name. When none matches, the assertion message
     * lists all children to show what the scan produced.
     */
    private static DataStoreEntry child(String name) {
        return DataStorage.get().getStoreChildren(node).stream()
                .filter(e -> e.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new AssertionError(DataStorage.get().getStoreChildren(node).toString()));
    }

    @Test
    void vmsAndContainersAreListedWithTheirState() {
        ProxmoxInstallStore store = node.getStore().asNeeded();
        assertEquals("pve-manager v8.2.0-stand-in", store.getState().getPveVersion());
        // A node of the free plan shows its version and no licence badge
        var info = node.getProvider().buildInformation(StoreSection.of(node, 0));
        assertEquals("pve-manager v8.2.0-stand-in", info.getBadges().getFirst().getText().getValue());
        ProxmoxVmStore vm = child("web-" + SUFFIX).getStore().asNeeded();
        assertEquals(9100, vm.getVmid());
        // The VM was created but never started, so it reports not running. The container was
        // started in setup and reports 127.0.0.1.
        assertEquals(Boolean.FALSE, vm.getState().getRunning());
        ProxmoxContainerStore ct = child("ct-" + SUFFIX).getStore().asNeeded();
        assertEquals(Boolean.TRUE, ct.getState().getRunning());
        assertEquals("127.0.0.1", ct.getState().getIp());
    }

    @Test
    void startAndStopChangeTheVm() throws Exception {
        var vm = child("web-" + SUFFIX);
        // The actions run synchronously, so the store state and qm status can be checked as soon
        // as each returns. The ref is taken again for each check so that it reads the current
        // state.
        new StoreStartActionProvider().createAction(vm.ref()).executeSync();
        assertEquals(Boolean.TRUE, vm.<ProxmoxVmStore>ref().getStore().getState().getRunning());
        assertEquals("status: running", LocalShell.getShell().command("qm status 9100").readStdoutOrThrow());
        new StoreStopActionProvider().createAction(vm.ref()).executeSync();
        assertEquals(Boolean.FALSE, vm.<ProxmoxVmStore>ref().getStore().getState().getRunning());
    }

    @Test
    void cancelledEditLeavesTheStoredVm() throws Exception {
        var vm = child("web-" + SUFFIX);
        // The entry's persisted JSON under the data directory, read after the cancel to show that
        // no renamed value reached disk.
        var file = Path.of(System.getProperty("io.miraria.app.dataDir"), "storage", "stores", vm.getUuid() + ".json");
        // The VM runs during the edit, and the finally block stops it again whatever the outcome.
        new StoreStartActionProvider().createAction(vm.ref()).executeSync();
        // The local machine's shared session, taken before the edit so its state after the failed
        // validation can be checked.
        var hostSession = DataStorage.get().local().<ShellStore>ref().getStore().getOrStartSession();
        try {
            AppOperationMode.switchTo(AppOperationMode.GUI);
            var row = StandInDaemon.await("the VM's row", () -> StandInDaemon.row("web-" + SUFFIX));
            // The button is fired on the platform thread, which is where JavaFX controls must be
            // touched, and the call blocks until that is done.
            PlatformThread.runLaterIfNeededBlocking(() -> StandInDaemon.button(row, "edit").orElseThrow().fire());
            var edit = VaultDialogs.await("Edit connection", null);
            VaultDialogs.type(edit, "renamed-" + SUFFIX, "renamed-user");
            // The guest has no SSH server: its validation fails, and the edit is cancelled
            VaultDialogs.press(edit, "OK");
            var error = StandInDaemon.await("the error dialog", () -> StandInDaemon.dialog("Error"));
            PlatformThread.runLaterIfNeededBlocking(error::close);
            // The failed validation leaves the node's shared session open
            assertTrue(hostSession.isRunning(true));
            VaultDialogs.press(edit, "Cancel");
            assertEquals("web-" + SUFFIX, vm.getName());
            var stored = Files.readString(file);
            assertTrue(stored.contains("web-" + SUFFIX) && !stored.contains("renamed-"), stored);
            // After the cancel, the store has either no identity or one without a fixed username,
            // so the typed user was not applied.
            assertTrue(((ProxmoxVmStore) vm.getStore()).getIdentity() == null
                    || ((ProxmoxVmStore) vm.getStore()).getIdentity().unwrap().getUsername().getFixedUsername().isEmpty());
        } finally {
            new StoreStopActionProvider().createAction(vm.ref()).executeSync();
        }
    }

    @Test
    void containerConsoleOpensAShellInATerminalWhileItRuns() throws Exception {
        PlatformThread.startToolkit();
        var console = new ProxmoxContainerConsoleActionProvider().createAction(child("ct-" + SUFFIX).ref());
        // Terminals already open are recorded so that the console's new terminal can be picked out
        // by difference.
        var before = StandInDaemon.terminals();
        console.executeSync();
        var terminal = StandInDaemon.await("the console's terminal",
                () -> StandInDaemon.terminals().stream().filter(p -> !before.contains(p)).findFirst());
        // The terminal is still alive three seconds later, so the console stayed open instead of
        // exiting at once.
        Thread.sleep(3000);
        assertTrue(terminal.isAlive());
        terminal.destroy();

        // A stopped container's console is refused, and its terminal closes
        var sc = LocalShell.getShell();
        sc.command("pct stop 9101").execute();
        try {
            var open = StandInDaemon.terminals();
            console.executeSync();
            Thread.sleep(3000);
            // After the refused call, every terminal was already open before it, so no new
            // terminal stayed behind.
            assertTrue(StandInDaemon.terminals().stream().allMatch(open::contains));
        } finally {
            // The container is started again whatever the outcome, because other tests expect it
            // to be running.
            sc.command("pct start 9101").execute();
        }
    }

    @Test
    void containerShellRunsThroughPctExec() throws Exception {
        // The standalone control starts its own shell in the container and is closed by
        // try-with-resources. Only a shell evaluates $((6 * 7)) to 42, so the output shows the
        // command really ran.
        try (var sc = child("ct-" + SUFFIX).<ShellStore>ref().getStore().standaloneControl().start()) {
            assertEquals("42", sc.command("echo $((6 * 7))").readStdoutOrThrow());
        }
    }

    @Test
    void containerTerminalOpensAgainAfterTheFirstClosed() throws Exception {
        var hostSession = DataStorage.get().local().<ShellStore>ref().getStore().getOrStartSession();
        for (var i = 1; i <= 2; i++) {
            // For i = 1 the typed command echoes terminal-$((20+1)), which the shell expands to
            // terminal-21, matching "terminal-2" + 1. The typed text never contains the expected
            // string, so a match must come from shell output and not from an echo of the input.
            var expected = "terminal-2" + i;
            var out = StandInDaemon.launch("ct-" + SUFFIX, "'echo terminal-$((20+" + i + "))'", o -> o.contains(expected));
            assertTrue(out.contains(expected), out);
        }
        // The node's session, which its other connections share, stays open
        assertTrue(hostSession.isRunning(true));
    }

    @Test
    void copyIpPutsTheContainersAddressOnTheClipboard() throws Exception {
        PlatformThread.startToolkit();
        new VmCopyIpActionProvider().createAction(child("ct-" + SUFFIX).ref()).executeSync();
        assertEquals("127.0.0.1", StandInDaemon.clipboard("127.0.0.1"));
    }

    @Test
    void spiceSessionIsDescribedByTheNodesProxy() throws Exception {
        var viewer = Path.of(System.getProperty("io.miraria.app.dataDir"), "bin", "remote-viewer");
        // Debian's remote-viewer, behind a recorder of the file it is handed
        Files.writeString(viewer, "#!/bin/sh\necho \"$@\" > \"$0.args\"\n"
                + "exec /usr/bin/remote-viewer \"$@\" > /dev/null 2>&1\n");
        // The recorder script is made executable so it can run in place of the viewer.
        viewer.toFile().setExecutable(true);
        // Any .vv file modified from one second before this point onward counts as written by this
        // action, which separates it from older pve-spice files in the temp directory.
        var before = System.currentTimeMillis();
        new ProxmoxGuestSpiceActionProvider().createAction(child("web-" + SUFFIX).ref()).executeSync();
        var args = Path.of(viewer + ".args");
        // Polls up to 100 times at 100 ms, about ten seconds, for the script to record its
        // arguments.
        for (int i = 0; i < 100 && !Files.exists(args); i++) {
            Thread.sleep(100);
        }
        // The recorded arguments must end in a .vv file path whose name contains pve-spice.
        assertTrue(Files.readString(args).strip().matches(".*pve-spice.*\\.vv"), Files.readString(args));
        try (var files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            var config = files.filter(f -> f.getFileName().toString().matches("pve-spice.*\\.vv")
                            && f.toFile().lastModified() >= before - 1000)
                    .findFirst()
                    .orElseThrow(() -> new AssertionError("No SPICE connection file was written"));
            var content = Files.readString(config);
            // The file opens with a virt-viewer section of type spice, and its title names VM 9100
            // and its full name.
            assertTrue(content.startsWith("[virt-viewer]\ntype=spice\n"), content);
            assertTrue(content.contains("title=VM 9100 - web-" + SUFFIX), content);
        }
    }

    @Test
    void vncPortIsKeptInTheVmConfiguration() throws Exception {
        var sc = LocalShell.getShell();
        // Before any setting the VM has no VNC port. After setting 7 it reads back 7, and the
        // config file holds the line args: -vnc localhost:7.
        assertTrue(ProxmoxHelper.getVncPort(sc, 9100).isEmpty());
        ProxmoxHelper.setVncPort(sc, 9100, 7);
        assertEquals(7, ProxmoxHelper.getVncPort(sc, 9100).orElseThrow());
        assertTrue(Files.readString(Path.of("/etc/pve/qemu-server/9100.conf")).contains("args: -vnc localhost:7\n"));
    }

    @Test
    void editConfigurationOpensTheVmsFileInTheLinkedDirectory() throws Exception {
        var before = System.currentTimeMillis();
        new ProxmoxVmEditActionProvider().createAction(child("web-" + SUFFIX).ref()).executeSync();
        // The opened copy is searched for under miraria-edit in the app's temp directory, at most
        // two levels deep, and must be newer than the action's start.
        var edits = AppSystemInfo.ofCurrent().getTemp().resolve("miraria-edit");
        Optional<Path> opened = Optional.empty();
        for (int i = 0; i < 100 && opened.isEmpty(); i++) {
            Thread.sleep(100);
            // The directory may not exist before the first file is opened, and Files.walk throws
            // on a missing path, so an empty stream is used until it appears.
            try (var files = Files.isDirectory(edits) ? Files.walk(edits, 2) : Stream.<Path>empty()) {
                opened = files.filter(f -> f.getFileName().toString().equals("9100.conf")
                                && f.toFile().lastModified() >= before - 1000)
                        .findFirst();
            }
        }
        assertTrue(Files.readString(opened.orElseThrow()).contains("name: web-" + SUFFIX));
    }

    @Test
    void enterpriseNodeNeedsALicence() throws Exception {
        // A subscription file in the state directory makes the node one that needs a licence. The
        // finally block deletes it and refreshes again so later tests see the free node.
        LocalShell.getShell().command("echo b > \"${TMPDIR:-/tmp}/miraria-proxmox/subscription\"").execute();
        try {
            // Without this refresh, the stores would not see the changed subscription before
            // vm::start is checked.
            DataStorage.get().refreshChildrenOrThrow(node);
            ProxmoxVmStore vm = child("web-" + SUFFIX).getStore().asNeeded();
            assertThrows(LicenseRequiredException.class, vm::start);
        } finally {
            LocalShell.getShell().command("rm -f \"${TMPDIR:-/tmp}/miraria-proxmox/subscription\"").execute();
            DataStorage.get().refreshChildrenOrThrow(node);
        }
    }
}
