/*
 * Offers a Hyper-V scan for Windows shells. When the scan runs, it adds a host store under the
 * scanned entry and refreshes its VM children only when there is a license and net.exe session
 * succeeds.
 */
package io.miraria.ext.proc.hyperv;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.OsType;

public class HyperVScanProvider extends ScanProvider {
    @Override
    public ScanProvider.ScanOpportunity create(DataStoreEntry entry, ShellControl sc) throws Exception {
        // A null result means no scan is offered: for non-Windows systems, and for a local shell
        // without local PowerShell.
        if (sc.getOsType() != OsType.WINDOWS) {
            return null;
        }

        if (sc.isLocal()) {
            var local = LocalShell.getLocalPowershell();
            if (local.isEmpty()) {
                return null;
            }
        }

        try (var fixed = HyperVCommand.toPowerShell(sc).start()) {
            var hyperV = new HyperVCommand(fixed);
            // The middle flag is the negation of isSupported, so it is true when Get-VM is not
            // found.
            return new ScanProvider.ScanOpportunity(
                    "hyperV", !hyperV.isSupported(), "hyperV");
        }
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) throws Exception {
        var store = HyperVHostStore.builder()
                .host(entry.ref())
                .build();
        // addStoreIfNotPresent gets the entry, a display name and the new store; the entry it
        // returns is the one that gets refreshed.
        var newEntry = DataStorage.get().addStoreIfNotPresent(entry, "Hyper-V machines", store);
        boolean refresh;
        if (store.hasLicense()) {
            refresh = sc.executeSimpleBooleanCommand("net.exe session");
        } else {
            refresh = false;
        }
        if (refresh) {
            DataStorage.get().refreshChildren(newEntry);
        }
    }
}
