/*
 * Scan step that proposes adding an elevated shell environment under a host. create returns null,
 * meaning no opportunity, on Windows, when an identical elevated store already exists, or when no
 * sudo executable is known. Otherwise it returns a "rootScan" opportunity flagged with whether the
 * current user is already root. scan adds that elevated store under the entry, named "sudo".
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.OsType;

public final class RootScanProvider extends ScanProvider {
    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl shellControl) throws Exception {
        if (shellControl.getOsType() == OsType.WINDOWS) {
            return null;
        }

        // Built identically in create and scan, so the presence check tests exactly the store scan
        // would add.
        var store = ShellDialectStore.builder().host(entry.ref()).elevated(true).build();
        if (DataStorage.get().getStoreEntryIfPresent(store, false).isPresent()) {
            return null;
        }
        if (shellControl.getSudoCache().getSudoExecutable().isEmpty()) {
            return null;
        }

        // id -u prints 0 for root, so the flag is true when the session is already running as
        // root.
        var root = shellControl.executeSimpleBooleanCommand("test $(id -u) -eq 0");
        return new ScanOpportunity("rootScan", root);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl shellControl) {
        var store = ShellDialectStore.builder().host(entry.ref()).elevated(true).build();
        DataStorage.get().addStoreIfNotPresent(entry, "sudo", store);
    }
}
