/*
 * Offers a libvirt scan only on Linux hosts, and when run adds a virsh install entry under the
 * scanned entry. Children of that install are refreshed only when the libvirt feature is licensed
 * and the daemon is reachable.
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
    public ScanOpportunity create(DataStoreEntry entry, ShellControl shellControl) throws Exception {
        // Returning null yields no scan opportunity for non-Linux hosts.
        if (shellControl.getOsType() != OsType.LINUX) {
            return null;
        }

        var virsh = new VirshCommandView(shellControl);
        // The second argument is true when virsh is not found on the host.
        return new ScanProvider.ScanOpportunity("libvirt", !virsh.checkInstalled(), "libvirt");
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl shellControl) {
        var store = VirshInstallStore.builder().host(entry.ref()).build();
        // The returned entry, whether newly added or already present, is the one whose children
        // are refreshed.
        var cat = DataStorage.get().addStoreIfNotPresent(entry, "libvirt machines", store);
        if (LicenseProvider.get().getFeature("libvirt").isSupported()) {
            // If the feature is unsupported or the daemon is unavailable, the install entry stays
            // without discovered children.
            if (new VirshCommandView(shellControl).isDaemonAvailable()) {
                DataStorage.get().refreshChildren(cat);
            }
        }
    }
}
