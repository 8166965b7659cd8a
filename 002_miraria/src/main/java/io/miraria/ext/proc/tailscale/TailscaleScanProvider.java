/*
 * Offers and performs the scan that adds Tailscale connections under an entry. create decides
 * whether the scan is offered, and scan adds the install store and may then refresh its children.
 */
package io.miraria.ext.proc.tailscale;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

public final class TailscaleScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry existing, ShellControl parent) throws Exception {
        // No scan is offered when the entry is itself a Tailscale device.
        if (existing.getStore() instanceof TailscaleDeviceStore) {
            return null;
        }

        // Only local shells are considered, matching the local-shell queries of
        // TailscaleInstallStore.
        if (!parent.isLocal()) {
            return null;
        }

        var cmd = new TailscaleCommand(parent);
        // The second argument is true when the Tailscale CLI is not supported on this shell.
        return new ScanOpportunity("tailscaleDeviceScan", !cmd.isSupported(), null);
    }

    @Override
    public void scan(DataStoreEntry existing, ShellControl cc) throws Exception {
        var cmd = new TailscaleCommand(cc);
        // Reuses the existing "Tailscale connections" store if one is present, so repeated scans
        // do not add duplicates.
        var entry = DataStorage.get()
                .addStoreIfNotPresent(
                        existing,
                        "Tailscale connections",
                        TailscaleInstallStore.builder().build());

        // Children are refreshed right away only when the local OS is not Linux and the CLI is not
        // logged out.
        if (OsType.ofLocal() != OsType.LINUX && !cmd.isLoggedOut()) {
            DataStorage.get().refreshChildren(entry);
        }
    }
}
