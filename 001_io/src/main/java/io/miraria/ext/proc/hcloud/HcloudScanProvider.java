/*
 * Finds Hetzner Cloud resources on a host during a scan. scan first picks a config file, then
 * registers an HcloudInstallStore named "Hetzner Cloud" under the scanned entry. It then refreshes
 * that store's children and each of those children's children, so two levels of the tree are
 * loaded.
 */
package io.miraria.ext.proc.hcloud;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.FilePath;

import java.nio.file.Files;
import java.nio.file.Path;

public final class HcloudScanProvider extends ScanProvider {

    @Override
    public ScanProvider.ScanOpportunity create(DataStoreEntry entry, ShellControl sc) {
        return new ScanOpportunity("hetznerCloud", false, "hcloud");
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) throws Exception {
        // Prefer a config file in the data directory, otherwise use the CLI's default location
        var cliConfig = DataStorageSyncHandler.getInstance().getDataFile(Path.of("hcloud-config.toml"));
        var path = Files.exists(cliConfig) ? FilePath.of(cliConfig) : FilePath.of(HcloudCommandView.getCliConfigPath());
        var cloud = HcloudInstallStore.builder()
                .host(entry.ref())
                .configFile(ContextualFileReference.of(path))
                .build();
        // Repeated scans go through addStoreIfNotPresent, and all refreshes below run on the entry
        // it returns.
        var storeEntry = DataStorage.get().addStoreIfNotPresent(entry, "Hetzner Cloud", cloud);
        DataStorage.get().refreshChildrenOrThrow(storeEntry);
        // The OrThrow refresh variants let any failure propagate out of scan.
        for (var c : DataStorage.get().getStoreChildren(storeEntry)) {
            DataStorage.get().refreshChildrenOrThrow(c);
        }
    }
}
