/*
 * Offers and runs a scan that adds a Tailscale install store under an existing entry. create
 * decides whether the scan is offered, and scan adds the install store only if it is not already
 * present, then may refresh its children.
 */
package io.miraria.ext.proc.tailscale;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

public final class TailscaleDeviceScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry established, ShellControl shellControl) throws Exception {
        // No opportunity is offered on an entry that already holds a tailnet device store or on a
        // non-local shell; otherwise one is returned even when the CLI is missing, with that fact
        // passed as its second argument.
        if (established.getStore() instanceof TailscaleDeviceStore) {
            return null;
        }

        if (!shellControl.isLocal()) {
            return null;
        }

        var cmd = new TailscaleCommand(shellControl);
        return new ScanOpportunity("tailscaleDeviceScan", !cmd.isAvailable(), null);
    }

    @Override
    public void scan(DataStoreEntry established, ShellControl shellControl) throws Exception {
        var cmd = new TailscaleCommand(shellControl);

        var store = TailscaleInstallStore.builder().build();
        var inst = DataStorage.get()
                .addStoreIfNotPresent(established, "Tailscale connections", store);

        // Children are listed right away only when not on Linux and the command does not report a
        // logged-out state; otherwise the install entry is added without its children.
        if (OsType.ofLocal() != OsType.LINUX && !cmd.isLoggedOut()) {
            DataStorage.get().refreshChildren(inst);
        }
    }
}
