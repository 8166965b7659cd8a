/*
 * Offers a WSL scan only on Windows hosts. When run, the scan adds a WSL distributions host store
 * under the scanned entry if none is present, then refreshes its children.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

public final class WslScanProvider extends ScanProvider {
    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl parent) throws Exception {
        if (parent.getOsType() != OsType.WINDOWS) {
            return null;
        }

        // The second argument is true exactly when WSL is not available on the parent.
        return new ScanOpportunity("windowsSubsystem", !WslHelper.isWslAvailable(parent));
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl shellControl) throws Exception {
        var sub = WslHostStore.builder().host(entry.ref()).build();
        var e = DataStorage.get().addStoreIfNotPresent(entry, "WSL distributions", sub);
        DataStorage.get().refreshChildrenOrThrow(e);
    }
}
