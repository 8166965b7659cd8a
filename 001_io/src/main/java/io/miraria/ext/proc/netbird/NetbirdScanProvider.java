/*
 * Offers and performs a Netbird scan. A scan is offered only on a local shell for an entry that
 * isn't a Netbird peer. The offer carries whether netbird is missing there. Scanning adds a
 * "Netbird connections" install entry for the scanned entry if none is present. Its children are
 * refreshed only when the daemon runs and management is connected.
 */
package io.miraria.ext.proc.netbird;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public final class NetbirdScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) throws Exception {
        if (!(entry.getStore() instanceof NetbirdPeerStore) && sc.isLocal()) {
            var view = new NetbirdCommandView(sc);
            return new ScanOpportunity("netbirdDeviceScan", !view.isInstalled(), null);
        }

        return null;
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl parent) throws Exception {
        var view = new NetbirdCommandView(parent);
        var entryRef = DataStorage.get()
                .addStoreIfNotPresent(
                        entry,
                        "Netbird connections",
                        NetbirdInstallStore.builder().build());
        // Without a running, connected daemon the install entry is still added, but its children
        // are not refreshed.
        if (view.isDaemonRunning() && !view.isManagementDisconnected()) {
            DataStorage.get().refreshChildren(entryRef);
        }
    }
}
