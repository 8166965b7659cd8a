/*
 * Offers a scan for SSH config files on a shell and turns the user and system config files into
 * config stores under the scanned entry. The opportunity passes true as its second argument when
 * the shell has no ssh program or no default config file. During the scan each file is loaded, and
 * a store is added and refreshed only when that file has more than one host entry.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public final class SshConfigScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) throws Exception {
        return new ScanOpportunity(
                "sshConfig",
                !sc.view().findProgram("ssh").isPresent()
                        || !sc.view().fileExists(SshConfig.defaultConfigFile(sc)));
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) throws Exception {
        var defaultFile = SshConfig.defaultConfigFile(sc);
        var userConfig = SshConfig.load(sc, defaultFile);
        // A file with one host entry or none adds no store.
        if (userConfig.getHostEntries().size() > 1) {
            // The returned entry, whether just added or already present, is refreshed so that its
            // host children are listed.
            var configStore = DataStorage.get().addStoreIfNotPresent(
                    entry,
                    "SSH config",
                    SshConfigStore.builder()
                            .host(entry.ref())
                            .configFile(ContextualFileReference.of(defaultFile))
                            .build());
            DataStorage.get().refreshChildren(configStore);
        }

        // The system file is checked on its own, so a shell can end up with both stores, only one
        // of them, or none.
        var systemFile = SshConfig.systemConfigFile(sc);
        var systemConfig = SshConfig.load(sc, systemFile);
        if (systemConfig.getHostEntries().size() > 1) {
            var configStore = DataStorage.get().addStoreIfNotPresent(
                    entry,
                    "SSH system config",
                    SshConfigStore.builder()
                            .host(entry.ref())
                            .configFile(ContextualFileReference.of(systemFile))
                            .build());
            DataStorage.get().refreshChildren(configStore);
        }
    }
}
