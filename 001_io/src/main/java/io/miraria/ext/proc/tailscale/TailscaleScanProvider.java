/*
 * Decides whether a Tailscale device scan is offered for an entry, and runs it. Running the scan
 * adds a "Tailscale connections" install group under the entry if one is not already present, then
 * may refresh that group's children.
 */
package io.miraria.ext.proc.tailscale;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

public final class TailscaleScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry ref, ShellControl parent) throws Exception {
        // No scan is offered for device entries themselves or for remote shells, signalled by
        // returning null.
        if (ref.getStore() instanceof TailscaleDeviceStore) {
            return null;
        }

        if (!parent.isLocal()) {
            return null;
        }

        var client = new TailscaleClient(parent);
        return new ScanOpportunity("tailscaleDeviceScan", !client.isRunning(), null);
    }

    @Override
    public void scan(DataStoreEntry ref, ShellControl parent) throws Exception {
        var client = new TailscaleClient(parent);
        var install = DataStorage.get()
                .addStoreIfNotPresent(
                        ref,
                        "Tailscale connections",
                        TailscaleInstallStore.builder().build());
        // Children are refreshed only when the local OS is not Linux and the client reports a
        // logged-in account. Otherwise the group is added but not populated here.
        if (OsType.ofLocal() != OsType.LINUX && client.isLoggedIn()) {
            DataStorage.get().refreshChildren(install);
        }
    }
}
