/*
 * Offers and performs a scan that registers a hypervisor store under an existing Linux entry.
 * create returns null wherever no scan is offered. scan adds the store if it is absent, then
 * refreshes its children only when the shell is root and no license is required.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

@SuppressWarnings("unused")
public final class ProxmoxScanProvider extends ScanProvider {
    @Override
    public final ScanOpportunity create(DataStoreEntry input, ShellControl pc) throws Exception {
        if (pc.getOsType() != OsType.LINUX) {
            return null;
        }

        if (input.getStore() instanceof ProxmoxVmStore || input.getStore() instanceof ProxmoxContainerStore) {
            return null;
        }

        // A root shell without qm on its path gets no scan offer, while non-root shells are
        // offered one regardless.
        if (pc.view().isRoot() && !pc.view().isInPath("qm", true)) {
            return null;
        }

        var recommend = !ProxmoxCommands.isProxmoxHost(pc);
        return new ScanOpportunity("proxmox", recommend, "proxmox");
    }

    @Override
    public final void scan(DataStoreEntry entry, ShellControl pc) throws Exception {
        var store = ProxmoxHypervisorStore.builder().host(entry.ref()).build();
        var hve = DataStorage.get().addStoreIfNotPresent(entry, "Proxmox systems", store);

        var license = store.checkLicenseRequirement();
        if (pc.view().isRoot() && license.isEmpty()) {
            DataStorage.get().refreshChildren(hve);
        }
    }
}
