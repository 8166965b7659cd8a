/*
 * Integration test that runs the local machine's virtual machines through the vmrun on the PATH.
 * Setup writes two minimal .vmx files in a fresh folder and starts only "web" with vmrun. It then
 * scans for an installation entry and refreshes its children so that both machines are listed. The
 * tests read the machines by name from those children and check their running state and definition
 * file. They then start and stop "db" through the generic hub actions and cross-check the result
 * with vmrun list. Teardown removes the folders and every installation entry under the local
 * machine.
 */
package io.miraria.ext.proc.vmware;

import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.ext.base.store.StoreStartActionProvider;
import io.miraria.ext.base.store.StoreStopActionProvider;

import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * VMware machines of the local machine through the {@code vmrun} stand-in of {@code stubs/bin}: two machines in one
 * folder, of which one runs, so that {@code vmrun list} leads the listing to the folder of both.
 */
class VmwareIT {

    /**
     * Eight characters of a random UUID keep each run's folder apart, for example
     * /tmp/miraria-1a2b3c4d-vms.
     */
    private static final String VMS = "/tmp/miraria-" + UUID.randomUUID().toString().substring(0, 8) + "-vms";
    private static DataStoreEntry installation;

    @BeforeAll
    static void start() throws Exception {
        StandInDaemon.start("vmrun");

        var sc = LocalShell.getShell();
        // The shell's ${TMPDIR:-/tmp} falls back to /tmp when TMPDIR is unset, so this clears the
        // same folder that teardown removes and nothing left from an earlier run carries over.
        sc.command("rm -rf \"${TMPDIR:-/tmp}/miraria-vmrun\"").execute();
        for (var name : new String[] {"web", "db"}) {
            // The Java "\\n" reaches printf as a literal backslash-n, which printf turns into a
            // newline, so db.vmx gets an encoding line and a displayName "db" line.
            sc.command("mkdir -p " + VMS + "/" + name + " && printf '.encoding = \"UTF-8\"\\ndisplayName = \"" + name
                    + "\"\\n' > " + VMS + "/" + name + "/" + name + ".vmx").execute();
        }
        // Only "web" is started, so the listing holds one running machine and one that is stopped.
        sc.command("vmrun -T ws start " + VMS + "/web/web.vmx nogui").execute();

        var local = DataStorage.get().local();
        new VmwareScanProvider().scan(local, sc);
        installation = DataStorage.get().getStoreChildren(local).stream()
                .filter(e -> e.getStore() instanceof VmwareInstallationStore)
                .findFirst()
                .orElseThrow();
        // Fills the installation's children with the machines, which machine() reads, and throws
        // if the listing fails.
        DataStorage.get().refreshChildrenOrThrow(installation);
    }

    @AfterAll
    static void stop() throws Exception {
        LocalShell.getShell().command("rm -rf " + VMS + " \"${TMPDIR:-/tmp}/miraria-vmrun\"").execute();
        // The entries are collected with toList before any of them is deleted, so the deletions do
        // not change the storage while it is being streamed.
        DataStorage.get().getStoreChildren(DataStorage.get().local()).stream()
                .filter(e -> e.getStore() instanceof VmwareInstallationStore)
                .toList()
                .forEach(DataStorage.get()::deleteStoreEntry);
        AppOperationMode.shutdown();
    }

    private static VmwareVmStore machine(String name) {
        // Re-reads the installation's children on every call, so state read after an action comes
        // from the current entry; a missing name fails with the list of what was found.
        return DataStorage.get().getStoreChildren(installation).stream()
                .filter(e -> e.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new AssertionError(DataStorage.get().getStoreChildren(installation).toString()))
                .getStore()
                .asNeeded();
    }

    @Test
    void machinesAreListedWithTheirState() {
        assertEquals(Boolean.TRUE, machine("web").getState().getRunning());
        assertEquals("Running", machine("web").getState().getStateString());
        assertEquals(Boolean.FALSE, machine("db").getState().getRunning());
        // The definition file is the exact path that setup wrote, not a resolved or relative form
        // of it.
        assertEquals(VMS + "/db/db.vmx", machine("db").getDefinitionFile().toString());
    }

    @Test
    void startAndStopChangeTheMachine() throws Exception {
        var db = machine("db").getSelfEntry();
        new StoreStartActionProvider().createAction(db.ref()).executeSync();
        assertEquals(Boolean.TRUE, machine("db").getState().getRunning());
        // vmrun list is queried directly, so the start is confirmed outside the app's own state;
        // the listing is the failure message.
        var list = LocalShell.getShell().command("vmrun list").readStdoutOrThrow();
        assertEquals(true, list.contains(VMS + "/db/db.vmx"), list);

        new StoreStopActionProvider().createAction(db.ref()).executeSync();
        assertEquals(Boolean.FALSE, machine("db").getState().getRunning());
    }
}
