/*
 * Decides whether a Teleport scan is offered for an entry and then runs it. create is consulted
 * first, and scan makes sure a Teleport connections group exists under the entry. The group's
 * children are refreshed only once setup is reported done.
 */
package io.miraria.ext.proc.teleport;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public class TshNodeScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl parent) throws Exception {
        // Node entries are skipped, so a scan is never offered on a node itself.
        if (entry.getStore() instanceof TshNodeStore) {
            return null;
        }

        if (parent.isLocal()) {
            var sc = new TshControl(parent);
            return new ScanOpportunity("proc.teleport", !sc.isConfigured(), "teleport");
        }

        return null;
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl parent) throws Exception {
        var sc = new TshControl(parent);
        var group = DataStorage.get()
                .addStoreIfNotPresent(entry, "Teleport connections", TshInstallStore.builder().build());
        // Without completed setup the group is still added, but its children are left as they are.
        if (sc.isSetupDone()) {
            DataStorage.get().refreshChildren(group);
        }
    }
}
