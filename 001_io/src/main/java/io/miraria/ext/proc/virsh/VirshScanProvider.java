/*
 * Detects libvirt on Linux shell hosts. Scanning registers a virsh install entry under the host
 * and refreshes its children only when the libvirt feature is licensed and virsh reports domains.
 */
package io.miraria.ext.proc.virsh;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseProvider;
import io.miraria.core.OsType;

public final class VirshScanProvider extends ScanProvider {
    @Override
    public ScanOpportunity create(DataStoreEntry store, ShellControl shellControl) throws Exception {
        if (shellControl.getOsType() != OsType.LINUX) {
            // Any non-Linux host yields null, so no libvirt opportunity is offered there.
            return null;
        }

        var cli = new VirshCli(shellControl);
        return new ScanOpportunity(
                "libvirt",
                !cli.isAvailable(),
                "libvirt");
    }

    @Override
    public void scan(DataStoreEntry store, ShellControl shellControl) {
        var installStore = VirshInstallStore.builder().host(store.ref()).build();
        // addStoreIfNotPresent keeps a repeated scan of the same host from adding a second
        // "libvirt machines" entry.
        var childStore = DataStorage.get().addStoreIfNotPresent(store, "libvirt machines", installStore);
        if (LicenseProvider.get().getFeature("libvirt").isSupported() && new VirshCli(shellControl).hasDomains()) {
            DataStorage.get().refreshChildren(childStore);
        }
    }
}
