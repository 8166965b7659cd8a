/*
 * Offers and performs a scan that adds an elevated (sudo) shell environment beneath a host entry.
 * create returns null, meaning no opportunity, on Windows, when an elevated environment for this
 * host is already stored, or when the shell has no cached sudo executable. Otherwise it offers
 * "proc.rootScan", and scan stores the environment.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

public final class RootScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry store, ShellControl sc) throws Exception {
        var os = sc.getOsType();
        if (os == OsType.WINDOWS) {
            return null;
        }

        var newStore = ShellEnvironmentStore.builder()
                .host(store.ref())
                .elevated(true)
                .build();
        var exists = DataStorage.get().getStoreEntryIfPresent(newStore, false);
        if (exists.isPresent()) {
            return null;
        }

        if (sc.getSudoCache().getSudoExecutable().isEmpty()) {
            return null;
        }

        // The flag is true only when the remote user id is 0, that is, when the shell already runs
        // as root.
        var showEntry = sc.executeSimpleBooleanCommand("test $(id -u) -eq 0");
        return new ScanOpportunity("proc.rootScan", showEntry);
    }

    @Override
    public void scan(DataStoreEntry store, ShellControl sc) {
        // The store is rebuilt with the same host and elevated flag that create checked, and is
        // added under the name "sudo" below the scanned entry.
        var newStore = ShellEnvironmentStore.builder()
                .host(store.ref())
                .elevated(true)
                .build();
        DataStorage.get().addStoreIfNotPresent(store, "sudo", newStore);
    }
}
