/*
 * Offers the container service as a scan option on macOS hosts. When the scan runs, it adds the
 * group entry under the scanned host and reloads that group's children. create returns null for
 * any other OS, so no option is offered there.
 */
package io.miraria.ext.proc.applecontainer;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

public final class AppleContainerScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) throws Exception {
        if (sc.getOsType() != OsType.MACOS) {
            return null;
        }

        var containerCommandView = new AppleContainerCommandView(sc);
        var supported = !containerCommandView.isSupported();
        return new ScanOpportunity("appleContainers", supported);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl session) {
        // addStoreIfNotPresent keeps repeated scans of the same host from creating a second group.
        // The returned entry is then refreshed so its container children are loaded.
        var store = DataStorage.get()
                .addStoreIfNotPresent(
                        entry, "Apple containers", AppleContainerInstallStore.builder()
                                .host(entry.ref())
                                .build());
        DataStorage.get().refreshChildren(store);
    }
}
