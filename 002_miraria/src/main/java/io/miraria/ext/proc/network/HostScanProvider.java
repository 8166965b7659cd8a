/*
 * Wraps one discovered host and port as a scan result. `create` builds the display label from the
 * address, the port, an optional hostname and a suffix for a host with no listening server. `scan`
 * registers the prepared store entry, unless the scan type currently selected in the owning
 * component matches an existing stored entry for that address and port; in that case it only
 * refreshes that entry's modification time.
 */
package io.miraria.ext.proc.network;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DataStoreFormatter;

import java.time.Instant;

import javafx.beans.property.ReadOnlyStringWrapper;

import lombok.AllArgsConstructor;

@AllArgsConstructor
final class HostScanProvider extends ScanProvider {

    private NetworkScanComp owner;
    private HostScanner.HostEntry hostEntry;
    private int port;
    private boolean reachable;
    private DataStoreEntryRef<?> storeRef;

    @Override
    public ScanOpportunity create(DataStoreEntry host, ShellControl sc) {
        var serverHostname =
                hostEntry.getHostname() != null ? hostEntry.getHostname() : hostEntry.getDnsName();
        var entryName = hostEntry.getAddress() + ":" + port + (serverHostname != null
                ? " (" + DataStoreFormatter.formatHostName(serverHostname, Integer.MAX_VALUE) + ")"
                : "")
                + (reachable ? "" : " - " + AppI18n.get("noListeningServer"));
        return new ScanOpportunity(new ReadOnlyStringWrapper(entryName), false);
    }

    @Override
    public void scan(DataStoreEntry host, ShellControl sc) {
        // The scan type is read when `scan` runs, not when the provider was built, so the match
        // rule follows the current selection.
        var existing =
                DataStorage.get().getStoreEntries().stream()
                        .filter(e -> owner.scanTypeProperty
                                .getValue()
                                .matchesExisting(e.getStore(), hostEntry.getAddress(), port))
                        .findFirst();
        if (existing.isEmpty()) {
            DataStorage.get().addStoreEntryIfNotPresent(storeRef.get());
        } else {
            existing.get().setLastModified(Instant.now());
        }
    }
}
