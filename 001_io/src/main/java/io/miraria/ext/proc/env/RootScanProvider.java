/*
 * Offers and performs a scan that adds an elevated (sudo) shell environment below a connection
 * entry. create offers nothing on Windows, when the elevated environment already exists in
 * storage, or when no sudo executable is known. Otherwise it runs an id check to report whether
 * the shell already runs as root. scan adds the same elevated store under the name sudo, unless it
 * is already present.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

public final class RootScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) throws Exception {
        if (sc.getOsType() == OsType.WINDOWS) {
            return null;
        }

        var e = ShellEnvironmentStore.builder().host(entry.ref()).elevated(true).build();
        if (DataStorage.get().getStoreEntryIfPresent(e, false).isPresent()) {
            return null;
        }

        if (sc.getSudoCache().getSudoExecutable().isEmpty()) {
            return null;
        }

        // True when the shell's effective user id is 0; this flag is handed to the opportunity.
        var root = sc.executeSimpleBooleanCommand("test $(id -u) -eq 0");
        return new ScanOpportunity("rootScan", root);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) {
        var s = ShellEnvironmentStore.builder().host(entry.ref()).elevated(true).build();
        DataStorage.get().addStoreIfNotPresent(entry, "sudo", s);
    }
}
