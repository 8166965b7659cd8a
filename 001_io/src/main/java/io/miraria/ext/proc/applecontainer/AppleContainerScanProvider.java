/*
 * Offers a container scan on macOS hosts and, when run, adds an install store for the scanned host
 * if none is present, then refreshes its children so its containers are listed. create returns
 * null for any other OS; on macOS the opportunity's flag is the inverse of isAvailable.
 */
package io.miraria.ext.proc.applecontainer;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

public final class AppleContainerScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry input, ShellControl sc) throws Exception {
        if (sc.getOsType() != OsType.MACOS) {
            return null;
        }

        return new ScanOpportunity("appleContainers", !(new AppleContainerCli(sc).isAvailable()));
    }

    @Override
    public void scan(DataStoreEntry input, ShellControl sc) {
        var data = DataStorage.get()
                .addStoreIfNotPresent(
                        input,
                        "Apple containers",
                        AppleContainerInstallStore.builder()
                                .host(input.ref())
                                .build());
        // Refreshing uses the entry returned by addStoreIfNotPresent, so it also runs when the
        // install already existed.
        DataStorage.get().refreshChildren(data);
    }
}
