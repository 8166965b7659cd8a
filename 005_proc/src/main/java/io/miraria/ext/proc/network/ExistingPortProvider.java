/*
 * Offers an SSH server found at a scanned host's address and port as a scan result. When scanned,
 * it adds the supplied store entry, or refreshes the timestamp of a stored SSH entry that already
 * covers that address and port.
 */
package io.miraria.ext.proc.network;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.ext.proc.ssh.SshStore;

import java.time.Instant;

import javafx.beans.property.ReadOnlyStringWrapper;

final class ExistingPortProvider extends ScanProvider {

    private NetworkScan.GenericArpTableEntry hostTarget;
    private DataStoreEntryRef<SshStore> storeRef;

    ExistingPortProvider(NetworkScan.GenericArpTableEntry hostTarget, DataStoreEntryRef<SshStore> storeRef) {
        this.hostTarget = hostTarget;
        this.storeRef = storeRef;
    }

    @Override
    public ScanOpportunity create(DataStoreEntry parent, ShellControl parentShell) {
        var name = hostTarget.getAddress() + ":" + storeRef.getStore().getPort() + (hostTarget.getHostname() != null ? (" (" + DataStoreFormatter.formatHostName(hostTarget.getHostname(), Integer.MAX_VALUE) + ")") : "");
        return new ScanOpportunity(new ReadOnlyStringWrapper(name), false);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl shellControl) {
        // Matches a stored SSH entry whose available host addresses include the target's address
        // and whose port equals the offered store's port; only the first match is used.
        var exists = DataStorage.get().getStoreEntries().stream()
                .filter(entry1 -> {
                    var s = entry1.getStore();
                    if (!(s instanceof SshStore ss)) { return false; }
                    if (!ss.getHostAddress().getAvailable().contains(hostTarget.getAddress())) {
                        return false;
                    }

                    if (storeRef.getStore().getPort() != ss.getPort()) {
                        return false;
                    }

                    return true;
                })
                .findFirst();
        // Adding only when nothing matched avoids a second entry for the same address and port.
        if (exists.isEmpty()) {
            DataStorage.get().addStoreEntryIfNotPresent(storeRef.get());
        } else {
            exists.get().setLastModified(Instant.now());
        }

    }
}
