/*
 * Detects a local hcloud CLI setup and imports it. create offers the scan only for local shells.
 * scan adds an HcloudInstallStore under the host entry and then refreshes its children and each
 * child's children.
 */
package io.miraria.ext.proc.hcloud;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.core.FilePath;

import java.nio.file.Files;
import java.nio.file.Path;

public final class HetznerCloudScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl control) {
        if (!control.isLocal()) {
            return null;
        }

        return new ScanOpportunity("hetznerCloud", false, "hcloud");
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl control) throws Exception {
        FilePath configPath;

        // A config file found through the sync handler's data file path is used ahead of the CLI's
        // default config path.
        var dataFile = DataStorageSyncHandler.getInstance().getDataFile(Path.of("hcloud-config.toml"));
        if (Files.exists(dataFile)) {
            configPath = FilePath.of(dataFile);
        } else {
            configPath = FilePath.of(HcloudCommandView.getConfigPath());
        }

        var store = HcloudInstallStore.builder()
                .host(entry.ref())
                .configFile(ContextualFileReference.of(configPath))
                .build();

        // If the store is already present under the entry, the existing entry is returned and
        // refreshed instead of adding a second one.
        var cur = DataStorage.get().addStoreIfNotPresent(entry, "Hetzner Cloud", store);
        DataStorage.get().refreshChildrenOrThrow(cur);
        for (var child : DataStorage.get().getStoreChildren(cur)) {
            DataStorage.get().refreshChildrenOrThrow(child);
        }
    }
}
