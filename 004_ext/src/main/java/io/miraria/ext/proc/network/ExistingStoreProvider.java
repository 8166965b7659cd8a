/*
 * Wraps one scanned host together with a prepared SSH entry so it can be offered as a scan choice
 * and, when chosen, saved into storage. create builds the label from the host and the port of the
 * prepared SshStore. scan then looks through every stored entry for an SshStore that already
 * covers that address and port. Only when none matches is the prepared entry added. Otherwise the
 * existing match is only touched, so running the scan again does not create duplicates.
 */
package io.miraria.ext.proc.network;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.ext.proc.ssh.SshBaseStore;
import io.miraria.ext.proc.ssh.SshStore;

import java.time.Instant;

import javafx.beans.property.ReadOnlyStringWrapper;

final class ExistingStoreProvider extends ScanProvider {

    private final NetworkHostScanner.Host host;
    private final DataStoreEntryRef storeRef;

    ExistingStoreProvider(NetworkHostScanner.Host host, DataStoreEntryRef storeRef) {
        this.host = host;
        this.storeRef = storeRef;
    }

    @Override
    public ScanOpportunity create(DataStoreEntry p, ShellControl pc) {
        var name =
                host.getAddress()
                        + ":"
                        + ((SshStore) storeRef.getStore()).getPort()
                        + (host.getHostName() != null
                                ? (" (" + DataStoreFormatter.formatHostName(host.getHostName(), Integer.MAX_VALUE) + ")")
                                : "");
        return new ScanProvider.ScanOpportunity(new ReadOnlyStringWrapper(name), false);
    }

    @Override
    public void scan(DataStoreEntry parent, ShellControl pc) {
        // An existing entry counts as a match only when it is an SshStore, its available host
        // addresses contain this host's address, and its port equals the prepared store's port.
        // Entries with any other store type never match.
        var conflictingStore = DataStorage.get().getStoreEntries().stream()
                .filter(entry -> {
                    var store = entry.getStore();
                    if (store instanceof SshStore) {
                        SshBaseStore sshStore = (SshStore) store;
                        if (!sshStore.getHostAddress().getAvailable().contains(host.getAddress())) {
                            return false;
                        }

                        if (((SshStore) storeRef.getStore()).getPort() != sshStore.getPort()) {
                            return false;
                        }

                        return true;
                    }

                    return false;
                })
                .findFirst();
        if (conflictingStore.isEmpty()) {
            DataStorage.get().addStoreEntryIfNotPresent(storeRef.get());
        } else {
            // A match is not replaced or merged; only its last-modified time is refreshed to the
            // current instant.
            conflictingStore.get().setLastModified(Instant.now());
        }
    }
}
