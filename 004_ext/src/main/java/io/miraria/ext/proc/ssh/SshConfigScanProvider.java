/*
 * Offers and runs a scan that registers the local machine's SSH config files as stores under the
 * local entry. create answers only for the local entry; the boolean passed to ScanOpportunity is
 * true when SSH is missing or the user config file does not exist. scan handles the user config
 * and then the system config in the same way, each on its own. For each one it loads the file,
 * adds a config-file store when the file has more than one entry, and refreshes that store's
 * children.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.FilePath;

public final class SshConfigScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) throws Exception {
        // Only the local entry gets a scan opportunity; every other entry yields null.
        if (!DataStorage.get().local().equals(entry)) {
            return null;
        }

        return new ScanOpportunity(
                "sshConfig",
                !SshConfigUtil.isSshPresent(sc)
                        || !sc.view().fileExists(SshConfig.getUserConfigFile(sc)));
    }

    @Override
    public void scan(DataStoreEntry local, ShellControl sc) throws Exception {
        FilePath configFile = SshConfig.getUserConfigFile(sc);
        var config = SshConfig.load(sc, configFile);
        // A config with zero or one entry adds nothing; more than one is needed before a store is
        // registered.
        if (config.getConfigEntries().size() > 1) {
            var e = DataStorage.get()
                    .addStoreIfNotPresent(
                            local,
                            "SSH config",
                            SshConfigFileStore.builder()
                                    .configFile(ContextualFileReference.of(configFile))
                                    .build());
            // Refreshes the children of whatever entry addStoreIfNotPresent returns, so an entry
            // that was already present is refreshed too.
            DataStorage.get().refreshChildren(e);
        }

        // The system config is checked even when the user config added nothing.
        FilePath systemConfigFile = SshConfig.getSystemConfigFile(sc);
        var systemConfig = SshConfig.load(sc, systemConfigFile);
        if (systemConfig.getConfigEntries().size() > 1) {
            var e = DataStorage.get()
                    .addStoreIfNotPresent(
                            local,
                            "SSH system config",
                            SshConfigFileStore.builder()
                                    .configFile(ContextualFileReference.of(systemConfigFile))
                                    .build());
            DataStorage.get().refreshChildren(e);
        }
    }
}
