/*
 * Offers a Cygwin scan on a Windows host and, when run, registers a Cygwin store for that host.
 * create returns null, meaning no opportunity, for three cases: a non-Windows shell, a host that
 * already has a CygwinStore in storage, and a host without the Cygwin setup rootdir value under
 * HKEY_LOCAL_MACHINE. scan reads the same registry value again and builds the store from it, so it
 * relies on create having found it.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.OsType;
import io.miraria.app.util.WindowsRegistry;

public final class CygwinScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry parent, ShellControl sc) throws Exception {
        if (sc.getOsType() != OsType.WINDOWS) {
            return null;
        }

        // Looks at every stored entry. A match needs both a CygwinStore and a host reference equal
        // to this parent, so Cygwin stores on other hosts do not block the offer.
        var found = DataStorage.get().getStoreEntries().stream().anyMatch(dataStoreEntry -> {
            if (dataStoreEntry.getStore() instanceof CygwinStore c) {
                if (parent.ref().equals(c.getHost())) {
                    return true;
                }
            }
            return false;
        });
        if (found) {
            return null;
        }

        var location = WindowsRegistry.ofShell(sc)
                .readStringValueIfPresent(
                        WindowsRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Cygwin\\setup", "rootdir");
        if (location.isEmpty()) {
            return null;
        }

        return new ScanOpportunity("cygwin", false);
    }

    @Override
    public void scan(DataStoreEntry parent, ShellControl sc) throws Throwable {
        var location = WindowsRegistry.ofShell(sc)
                .readStringValueIfPresent(
                        WindowsRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Cygwin\\setup", "rootdir");
        // location.get() relies on the registry value that create checked.
        var store = CygwinStore.builder()
                .host(parent.ref())
                .location(location.get())
                .build();
        // Adds the store under the parent as "Cygwin" if it is not already there; validateOrThrow
        // then checks the entry, and a failure propagates out of scan.
        var entry = DataStorage.get().addStoreIfNotPresent(parent, "Cygwin", store);
        entry.validateOrThrow();
    }
}
