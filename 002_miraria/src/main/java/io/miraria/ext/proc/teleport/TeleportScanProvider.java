/*
 * Offers a Teleport scan on local shells and, when the scan runs, makes sure an install entry
 * exists. It then refreshes that entry's children, but only when the tsh login is still valid.
 */
package io.miraria.ext.proc.teleport;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public class TeleportScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry store, ShellControl shellControl) throws Exception {
        // Node stores are excluded, and so is every shell that is not local. The flag passed to
        // the opportunity is true exactly when tsh is not installed.
        if (!(store.getStore() instanceof TshNodeStore) && shellControl.isLocal()) {
            var sc = new TshControl(shellControl);
            return new ScanOpportunity("teleport", !sc.isInstalled(), "teleport");
        }
        return null;
    }

    @Override
    public void scan(DataStoreEntry store, ShellControl shellControl) throws Exception {
        var sc = new TshControl(shellControl);
        var name = "Teleport connections";
        var entry = DataStorage.get()
                .addStoreIfNotPresent(store, name, TshInstallStore.builder().build());
        // When the login has expired, the entry is still added, but its children are not
        // refreshed.
        if (!sc.isLoginExpired()) {
            DataStorage.get().refreshChildren(entry);
        }
    }
}
