/*
 * Offers a WSL scan on Windows systems and, when run, adds a WslCmdStore entry named WSL
 * distributions under the scanned system and refreshes it, which lists its distributions.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

public final class WslScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry store, ShellControl sc) throws Exception {
        if (sc.getOsType() != OsType.WINDOWS) {
            return null;
        }

        // The second argument is the negation of isInstalled, so it is true when WSL is missing.
        return new ScanOpportunity("proc.windowsSubsystem", !WslHelper.isInstalled(sc));
    }

    @Override
    public void scan(DataStoreEntry store, ShellControl sc) throws Exception {
        var instancesCategory = DataStorage.get().addStoreIfNotPresent(store, "WSL distributions",
                WslCmdStore.builder()
                        .host(store.ref())
                        .build());
        DataStorage.get().refreshChildrenOrThrow(instancesCategory);
    }
}
