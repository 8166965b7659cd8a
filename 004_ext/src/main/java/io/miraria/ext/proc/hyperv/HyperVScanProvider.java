/*
 * Finds Hyper-V on Windows hosts during a scan and registers an install store under the scanned
 * entry. create returns null for any non-Windows shell, and otherwise probes the tools through a
 * started PowerShell control. scan adds the store only if it is absent, then refreshes its
 * children only when licensed and the shell is elevated.
 */
package io.miraria.ext.proc.hyperv;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

public class HyperVScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry parent, ShellControl shellControl) throws Exception {
        if (shellControl.getOsType() != OsType.WINDOWS) {
            return null;
        }

        try (var pc = HyperVCommandView.toPowershell(shellControl).start()) {
            HyperVCommandView v = new HyperVCommandView(pc);
            // The boolean passed is the negated availability, so it is true when the PowerShell
            // tools are missing.
            return new ScanOpportunity("hyperV", !v.isAvailable(), "hyperV");
        }
    }

    @Override
    public void scan(DataStoreEntry parent, ShellControl shellControl) throws Exception {
        var hvStore = HyperVInstallStore.builder()
                .host(parent.ref())
                .build();
        var found = DataStorage.get().addStoreIfNotPresent(parent, "Hyper-V machines", hvStore);
        if (hvStore.hasLicense()) {
            // "net.exe session" succeeds only in an elevated shell, matching the administrator
            // check that listChildren would otherwise fail on.
            var root = shellControl.executeSimpleBooleanCommand("net.exe session");
            if (root) {
                DataStorage.get().refreshChildren(found);
            }
        }
    }
}
