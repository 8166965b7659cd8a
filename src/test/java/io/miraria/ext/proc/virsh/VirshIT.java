package io.miraria.ext.proc.virsh;

import io.miraria.app.core.StandInDaemon;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.proc.vm.VmStoreState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * libvirt through the real virsh, on its {@code test:///default} driver, which holds a running domain named "test"
 * without a hypervisor: a hypervisor is added with that connection URI, as "Add hypervisor" does.
 */
class VirshIT {

    private static DataStoreEntry install;
    private static DataStoreEntry hypervisor;

    @BeforeAll
    static void start() throws Exception {
        StandInDaemon.start();

        var local = DataStorage.get().local();
        // The scan must run before the lookup below, which fails the whole setup through
        // orElseThrow if no VirshInstallStore child was added.
        new VirshScanProvider().scan(local, LocalShell.getShell());
        install = DataStorage.get().getStoreChildren(local).stream()
                .filter(e -> e.getStore() instanceof VirshInstallStore)
                .findFirst()
                .orElseThrow();
        hypervisor = DataStorage.get().addStoreIfNotPresent("test", VirshHypervisorStore.builder()
                .install(install.ref())
                .uri("test:///default")
                .build());
        // Lists the hypervisor's domains as its children, which domain() reads, and throws if the
        // listing fails.
        DataStorage.get().refreshChildrenOrThrow(hypervisor);
    }

    @AfterAll
    static void stop() throws Exception {
        DataStorage.get().deleteStoreEntry(install);
        AppOperationMode.shutdown();
    }

    private static DataStoreEntry domain() {
        // When no child is named "test", the AssertionError carries the list of children that were
        // found.
        return DataStorage.get().getStoreChildren(hypervisor).stream()
                .filter(e -> e.getName().equals("test"))
                .findFirst()
                .orElseThrow(() -> new AssertionError(DataStorage.get().getStoreChildren(hypervisor).toString()));
    }

    @Test
    void hypervisorListsItsDomainsWithTheirState() {
        VirshDomainStore store = domain().getStore().asNeeded();
        VmStoreState state = store.getState();
        assertEquals("running", state.getStateString());
        assertEquals(Boolean.TRUE, state.getRunning());
        // The domain is displayed under the hypervisor it was listed from, not under the
        // installation or the local machine.
        assertEquals(hypervisor, DataStorage.get().getDefaultDisplayParent(domain()).orElseThrow());
    }

    @Test
    void startStopAndPauseNeedALicence() {
        VirshDomainStore store = domain().getStore().asNeeded();
        // Each action is checked on its own, so every one of the three must throw.
        assertThrows(LicenseRequiredException.class, store::stop);
        assertThrows(LicenseRequiredException.class, store::start);
        assertThrows(LicenseRequiredException.class, store::pause);
    }
}
