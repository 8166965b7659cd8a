/*
 * Clears the netbird state, brings up the default profile with a management URL and setup key,
 * then adds, selects and brings up office before selecting default again. The result is two joined
 * profiles, with default active. Scanning the local entry adds a NetbirdInstallStore entry, kept
 * in install and shared by all tests. Its children are the profiles, and default holds the office
 * peer as a child named after this host. The tests check profile and peer state, the licence limit
 * on refreshing profiles, an SSH session to the peer's address and the add-profile dialogs. stop
 * removes the state directory and the entry.
 */
package io.miraria.ext.proc.netbird;

import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;
import io.miraria.ext.proc.ssh.SshServer;
import io.miraria.ext.proc.user.VaultDialogs;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * NetBird through the {@code netbird} stand-in of {@code stubs/bin}: two profiles of this machine that joined one
 * network, so that each sees the other as a peer.
 */
class NetbirdIT {

    private static DataStoreEntry install;

    @BeforeAll
    static void start() throws Exception {
        StandInDaemon.start("netbird");

        // The order matters: selecting default last is what makes profilesAndTheirPeersAreListed
        // find default active.
        LocalShell.getShell().command("rm -rf \"${TMPDIR:-/tmp}/miraria-netbird\" && netbird up --management-url"
                + " https://netbird.example:443 --setup-key key && netbird profile add office && netbird profile select"
                + " office && netbird up --management-url https://netbird.example:443 && netbird profile select default")
                .execute();

        var local = DataStorage.get().local();
        new NetbirdDeviceScanProvider().scan(local, LocalShell.getShell());
        // Takes the first NetbirdInstallStore child the scan created; setup fails if the scan
        // created none.
        install = DataStorage.get().getStoreChildren(local).stream()
                .filter(e -> e.getStore() instanceof NetbirdInstallStore)
                .findFirst()
                .orElseThrow();
    }

    @AfterAll
    static void stop() throws Exception {
        LocalShell.getShell().command("rm -rf \"${TMPDIR:-/tmp}/miraria-netbird\"").execute();
        DataStorage.get().deleteStoreEntry(install);
        AppOperationMode.shutdown();
    }

    /**
     * Same lookup as in the other integration tests: first child with this exact name, or an
     * AssertionError listing the actual children.
     */
    private static DataStoreEntry child(DataStoreEntry parent, String name) {
        return DataStorage.get().getStoreChildren(parent).stream()
                .filter(e -> e.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new AssertionError(name + " not in " + DataStorage.get().getStoreChildren(parent)));
    }

    @Test
    void profilesAndTheirPeersAreListed() throws Exception {
        var profile = child(install, "default");
        assertTrue(profile.<NetbirdProfileStore>ref().getStore().getState().isActive());
        assertEquals("https://netbird.example", profile.<NetbirdProfileStore>ref().getStore().getState().getApi());

        var host = LocalShell.getShell().command("hostname").readStdoutOrThrow();
        // The peer from the office profile is named after this machine's hostname; for a host
        // named box it is box-office. Its persistent state is read as a CloudHostSshStoreState.
        var peer = (CloudHostSshStoreState) child(profile, host + "-office").getStorePersistentState();
        assertEquals("Connected", peer.getState());
        // Passes if any available address of the peer starts with 100.92.; the message prints all
        // of them.
        assertTrue(peer.getAddress().getAvailable().stream().anyMatch(a -> a.startsWith("100.92.")),
                peer.getAddress().toString());
    }

    @Test
    void aSecondProfileNeedsALicence() {
        // Both profiles are refreshed and refusals are counted. Exactly one refresh must fail with
        // a LicenseRequiredException, directly or as its cause, but the test does not fix which of
        // the two fails.
        var refused = 0;
        for (var name : new String[] {"default", "office"}) {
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

    @Test
    void aPeerOpensAsAnSshConnectionToItsNetworkAddress() throws Exception {
        var host = LocalShell.getShell().command("hostname").readStdoutOrThrow();
        var peer = child(child(install, "default"), host + "-office");
        // Takes the peer's first available address with the 100.92. prefix, and the SSH server
        // below is bound to that address.
        var address = ((CloudHostSshStoreState) peer.getStorePersistentState()).getAddress().getAvailable().stream()
                .filter(a -> a.startsWith("100.92."))
                .findFirst()
                .orElseThrow();
        try (var server = SshServer.startOn(address)) {
            NetbirdPeerStore store = peer.getStore().asNeeded();
            // Replaces the peer's store with a copy that carries the test server's port and
            // identity. The rest of the copy is left as the scan built it.
            DataStorage.get().updateEntryStore(peer, store.toBuilder()
                    .port(server.port)
                    .identity(server.host().getIdentity())
                    .build());
            // The address chosen in the menu of the entry's address badge, as the peer's name doesn't resolve here
            StoreEntryBadge.Action.switchAddress(peer.ref(), address);
            // whoami proves the session logged in as the test server's user. SSH_CONNECTION
            // containing the address proves it reached the address chosen above.
            try (var sc = peer.<ShellStore>ref().getStore().standaloneControl().start()) {
                assertEquals(SshServer.USER, sc.command("whoami").readStdoutOrThrow());
                assertTrue(sc.command("echo $SSH_CONNECTION").readStdoutOrThrow().contains(address));
            }
        }
    }

    @Test
    void anAddedProfileIsSelectedAndAsksForItsLogin() throws Exception {
        // Starts the toolkit so that the action's dialogs can be shown and driven from this
        // thread.
        PlatformThread.startToolkit();
        // A name typed and then cancelled adds nothing
        var cancelled = Thread.ofPlatform().start(() ->
                new NetbirdProfileAddActionProvider().createAction(install.ref()).executeSync());
        // Each dialog is awaited while the one seen before it is passed in: null the first time,
        // then first, then dialog.
        var first = VaultDialogs.await("Add profile", null);
        VaultDialogs.type(first, "cancelled");
        VaultDialogs.press(first, "Cancel");
        // Waits up to 60 seconds for the cancelled action. The profile list is then checked rather
        // than whether the thread has ended.
        cancelled.join(60_000);
        assertFalse(LocalShell.getShell().command("netbird profile list").readStdoutOrThrow().contains("cancelled"));

        var action = Thread.ofPlatform().start(() ->
                new NetbirdProfileAddActionProvider().createAction(install.ref()).executeSync());
        try {
            var dialog = VaultDialogs.await("Add profile", first);
            VaultDialogs.type(dialog, "travel");
            VaultDialogs.press(dialog, "OK");
            // After OK, a NetBird login dialog follows; cancelling it must still let the action
            // finish within the join's 60 seconds.
            VaultDialogs.press(VaultDialogs.await("NetBird login", dialog), "Cancel");
            action.join(60_000);
            assertFalse(action.isAlive());

            var profiles = LocalShell.getShell().command("netbird profile list").readStdoutOrThrow();
            // A check mark (U+2713) is expected before travel in the profile list, marking the new
            // profile as selected.
            assertTrue(profiles.contains("\u2713 travel"), profiles);
            assertTrue(child(install, "travel").<NetbirdProfileStore>ref().getStore().getState().isActive());
        } finally {
            // Runs even when an assertion fails, so that default is selected again and the storage
            // children are refreshed. Other tests, which run in no order that the code fixes, then
            // find default active again.
            LocalShell.getShell().command("netbird profile select default").execute();
            DataStorage.get().refreshChildren(install);
        }
    }
}
