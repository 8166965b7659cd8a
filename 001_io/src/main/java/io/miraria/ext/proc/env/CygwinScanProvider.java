/*
 * Offers a Cygwin scan only on Windows hosts that have no Cygwin store yet and whose registry
 * holds a Cygwin setup root directory. The scan reads that registry value again, adds a
 * CygwinStore under the host with the value as its location, and validates the new entry, so
 * problems with the install surface as an exception from scan.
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
    public ScanOpportunity create(DataStoreEntry entry, ShellControl control) throws Exception {
        // The registry lookups below only apply to Windows, so other systems return early.
        if (control.getOsType() != OsType.WINDOWS) {
            return null;
        }

        // Looks through all stored entries for a CygwinStore whose host reference equals this
        // entry's reference; finding one suppresses the offer.
        var exists = DataStorage.get().getStoreEntries().stream().anyMatch(e -> {
            var parent = e.getStore();
            if (parent instanceof CygwinStore s) {
                return entry.ref().equals(s.getHost());
            }

            return false;
        });
        if (exists) {
            return null;
        }

        var gitInstall = WindowsRegistry.ofShell(control)
                .readStringValueIfPresent(
                        WindowsRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Cygwin\\setup", "rootdir");
        // Without a rootdir value under HKLM\SOFTWARE\Cygwin\setup, Cygwin counts as not
        // installed.
        if (gitInstall.isEmpty()) {
            return null;
        }

        return new ScanOpportunity("cygwin", false);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl control) throws Throwable {
        // The value is read here instead of being passed from create; get() below requires it to
        // be present, which create checked before offering the scan.
        var gitInstall = WindowsRegistry.ofShell(control)
                .readStringValueIfPresent(
                        WindowsRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Cygwin\\setup", "rootdir");
        var e = DataStorage.get()
                .addStoreIfNotPresent(
                        entry,
                        "Cygwin",
                        CygwinStore.builder()
                                .host(entry.ref())
                                .location(gitInstall.get())
                                .build());
        // Validation runs on the entry itself, so its exception reaches the caller of scan.
        e.validateOrThrow();
    }
}
