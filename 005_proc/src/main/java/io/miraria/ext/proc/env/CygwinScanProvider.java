/*
 * Offers a Cygwin environment scan for Windows hosts and adds a Cygwin store when it runs. create
 * declines when the system is not Windows, when a Cygwin store already names this entry as its
 * host, or when the registry holds no Cygwin root directory; scan reads that directory again, then
 * registers and validates the store.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.core.OsType;

public final class CygwinScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) throws Exception {
        if (sc.getOsType() != OsType.WINDOWS) {
            return null;
        }

        // Checking every stored entry keeps to one Cygwin store per host entry.
        if (DataStorage.get().getStoreEntries().stream().anyMatch(e -> {
            if (!(e.getStore() instanceof CygwinStore cs)) {
                return false;
            }

            return entry.ref().equals(cs.getHost());
        })) {
            return null;
        }

        var path = WindowsRegistry.ofShell(sc)
                .readStringValueIfPresent(
                        WindowsRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Cygwin\\setup", "rootdir");
        if (path.isEmpty()) {
            return null;
        }

        return new ScanOpportunity("proc.cygwin", false);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) throws Throwable {
        var path = WindowsRegistry.ofShell(sc)
                .readStringValueIfPresent(
                        WindowsRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Cygwin\\setup", "rootdir");
        // scan relies on create having found the rootdir value; an empty Optional here makes get
        // throw.
        var e = DataStorage.get()
                .addStoreIfNotPresent(
                        entry, "Cygwin", CygwinStore.builder().host(entry.ref()).location(path.get()).build());
        e.validateOrThrow();
    }
}
