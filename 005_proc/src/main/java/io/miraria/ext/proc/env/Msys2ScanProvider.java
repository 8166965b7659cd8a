/*
 * Finds an MSYS2 install on a Windows host through the host's registry. It searches the uninstall
 * keys for a value equal to "MSYS2", then reads that key's DisplayIcon. create makes the offer
 * only when the host runs Windows, has no Msys2Store yet, and both lookups succeed. scan repeats
 * the lookups and adds an Msys2Store located in the folder holding the DisplayIcon file.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

public final class Msys2ScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry host, ShellControl sc) throws Exception {
        if (sc.getOsType() != OsType.WINDOWS) {
            return null;
        }

        // Any Msys2Store already pointing at this host suppresses the offer, whatever its
        // location, so the host gets at most one automatic install.
        var storesPresent = DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getStore() instanceof Msys2Store mo && host.ref().equals(mo.getHost()))
                .findAny();
        if (storesPresent.isPresent()) {
            return null;
        }

        // 0x80000001, the HKEY_CURRENT_USER hive
        var key = WindowsRegistry.ofShell(sc)
                .findKeyForEqualValueMatchRecursive(
                        -2147483647,
                        "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
                        "MSYS2");
        if (key.isEmpty()) {
            return null;
        }
        var displayIcon = WindowsRegistry.ofShell(sc)
                .readStringValueIfPresent(key.get().getHkey(), key.get().getKey(), "DisplayIcon");
        // Without DisplayIcon there is no path from which to derive the install folder, so nothing
        // is offered.
        if (displayIcon.isEmpty()) {
            return null;
        }

        return new ScanOpportunity("proc.msys2", false);
    }

    @Override
    public void scan(DataStoreEntry host, ShellControl sc) throws Throwable {
        // The lookups are not checked here because this relies on create having found both. If the
        // key or value is gone by now, get() throws NoSuchElementException and nothing is added.
        var key = WindowsRegistry.ofShell(sc)
                .findKeyForEqualValueMatchRecursive(
                        -2147483647,
                        "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
                        "MSYS2");
        var displayIcon = WindowsRegistry.ofShell(sc)
                .readStringValueIfPresent(key.get().getHkey(), key.get().getKey(), "DisplayIcon");
        var e = DataStorage.get()
                .addStoreIfNotPresent(
                        host,
                        "MSYS2",
                        Msys2Store.builder()
                                .host(host.ref())
                                .location(FilePath.of(displayIcon.get()).getParent().toString())
                                .build());
        // Validation runs after adding, so a bad location surfaces as an exception from scan.
        e.validateOrThrow();
    }
}
