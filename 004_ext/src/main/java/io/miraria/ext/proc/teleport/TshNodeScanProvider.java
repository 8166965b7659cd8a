/*
 * Offers and runs a Teleport node scan on a local shell. create decides whether the scan applies
 * and whether the tsh client is missing. scan adds a Teleport connections container under the
 * entry and refreshes its children unless the login has expired.
 */
package io.miraria.ext.proc.teleport;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public final class TshNodeScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl shellControl) throws Exception {
        // Node entries and remote shells get a null result, so no scan is offered for them.
        if (entry.getStore() instanceof TshNodeStore || !shellControl.isLocal()) {
            return null;
        }

        var sc = new TshControl(shellControl);
        var missing = !sc.isInstalled();
        return new ScanOpportunity(
                "teleport",
                missing,
                "teleport");
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl shellControl) throws Exception {
        var sc = new TshControl(shellControl);
        // The container is added before the login check, so it exists even when the expired login
        // stops the refresh.
        var tsEntry = DataStorage.get().addStoreIfNotPresent(entry, "Teleport connections", TshInstallStore.builder().build());
        if (sc.isLoginExpired()) {
            // Don't scan for entries again as we cannot do this
            return;
        }

        DataStorage.get().refreshChildren(tsEntry);
    }
}
