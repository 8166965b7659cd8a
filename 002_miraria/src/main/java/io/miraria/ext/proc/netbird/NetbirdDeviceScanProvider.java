/*
 * Offers and runs a scan that attaches a Netbird install entry under a scanned connection.
 * `create` decides whether the scan is offered for a given shell, and `scan` adds the install
 * store and fills in its children when the daemon is usable.
 */
package io.miraria.ext.proc.netbird;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public class NetbirdDeviceScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) throws Exception {
        // Peer entries are themselves Netbird hosts, so no further Netbird scan is offered beneath
        // them.
        if (entry.getStore() instanceof NetbirdPeerStore) {
            return null;
        }

        // Only a local shell is scanned, because `NetbirdProfileStore` also lists peers through
        // the local shell.
        if (!sc.isLocal()) {
            return null;
        }

        var cmd = new NetbirdCommandView(sc);
        // The second argument receives the negation of `isSupported`, so the opportunity is still
        // returned when the Netbird command is missing, just flagged.
        return new ScanOpportunity("netbirdDeviceScan", !cmd.isSupported(), null);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) throws Exception {
        var cmd = new NetbirdCommandView(sc);
        // Reuses an existing "Netbird connections" child if present, so repeated scans do not
        // duplicate it.
        var netbird = DataStorage.get()
                .addStoreIfNotPresent(
                        entry, "Netbird connections", NetbirdInstallStore.builder().build());
        // Children are refreshed only when the daemon answers and is logged in; otherwise the
        // empty install entry is left for later.
        if (cmd.isDaemonRunning() && !cmd.needsLogin()) {
            DataStorage.get().refreshChildren(netbird);
        }
    }
}
