/*
 * Offers a network switch port scan only for shells whose dialect is a SwitchDialect. When run,
 * the scan adds a switch group store under the scanned entry and refreshes that group's children.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public final class SwitchPortScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) {
        if (!(sc.getShellDialect() instanceof SwitchDialect)) {
            // A null result means there is no scan opportunity for shells with another dialect.
            return null;
        }

        return new ScanOpportunity("networkSwitchPorts", false, sc.getShellDialect().getLicenseFeatureId());
    }

    @Override
    public boolean requiresFullShell() {
        return false;
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) {
        var d = sc.getShellDialect();
        // The group records the parent entry and the dialect id, so later port queries can use the
        // same dialect.
        var store = NswitchGroupStore.builder().parent(entry.ref()).dialect(d.getId()).build();
        var ge = DataStorage.get().addStoreIfNotPresent(entry, "Network switch", store);
        DataStorage.get().refreshChildren(ge);
    }
}
