/*
 * Offers to add a Proxmox install store under a Linux host entry. create returns null when no scan
 * is offered. scan adds the store under the entry and refreshes its children when the shell is
 * root and the license check passes.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

public final class ProxmoxScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl control) throws Exception {
        if (control.getOsType() != OsType.LINUX) {
            return null;
        }

        if (entry.getStore() instanceof ProxmoxVmStore || entry.getStore() instanceof ProxmoxContainerStore) {
            // Entries that are themselves Proxmox guests are not scanned.
            return null;
        }

        // A root shell without qm in its path gets no opportunity.
        if (control.view().isRoot() && !control.view().isInPath("qm", true)) {
            return null;
        }

        // The second argument is the negated result of the host check.
        return new ScanOpportunity("proxmox", !ProxmoxHelper.isProxmoxHost(control), "proxmox");
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl control) throws Exception {
        var store =
                ProxmoxInstallStore.builder().host(entry.ref()).build();
        var newEntry = DataStorage.get()
                .addStoreIfNotPresent(entry, "Proxmox systems", store);
        var invalid = store.checkLicenseRequirement();
        // Children are refreshed only for a root shell when checkLicenseRequirement returns empty.
        if (control.view().isRoot() && invalid.isEmpty()) {
            DataStorage.get().refreshChildren(newEntry);
        }
    }
}
