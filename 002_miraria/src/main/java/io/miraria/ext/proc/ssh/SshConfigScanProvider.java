/*
 * Detects SSH config files on a scanned system and adds a config store for each one with content.
 * Both methods read the user file and the system file that SshConfig locates through the given
 * shell. A file counts only when it yields more than one config entry.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.ContextualFileReference;

public final class SshConfigScanProvider extends ScanProvider {

    @Override
    public ScanProvider.ScanOpportunity create(
            DataStoreEntry entry, ShellControl shellControl) throws Exception {

        // The flag starts true when no ssh program is found; otherwise the config files below
        // decide it.
        boolean installed = shellControl.view().findProgram("ssh").isEmpty();
        var userFile = SshConfig.getUserConfigFile(shellControl);
        var systemFile = SshConfig.getSystemConfigFile(shellControl);

        if (!installed) {
            var userConfig = shellControl.view().fileExists(userFile) && SshConfig.load(shellControl, userFile).getConfigEntries().size() > 1;
            var systemConfig = shellControl.view().fileExists(systemFile)
                    && SshConfig.load(shellControl, systemFile).getConfigEntries().size() > 1;

            // With ssh present, the flag ends true only when neither file exists with more than
            // one entry, e.g. a user file with three entries makes it false.
            installed = !(userConfig || systemConfig);
        }
        return new ScanOpportunity("sshConfig", installed);
    }

    @Override
    public void scan(
            DataStoreEntry entry, ShellControl shellControl) throws Exception {
        var userFile = SshConfig.getUserConfigFile(shellControl);
        var userConfig = SshConfig.load(shellControl, userFile);
        // One entry or none is treated as nothing to add, the same threshold create uses.
        if (userConfig.getConfigEntries().size() > 1) {
            var e = DataStorage.get().addStoreIfNotPresent(
                    entry,
                    "SSH config",
                    SshConnectionStore.builder().host(entry.ref()).configFile(ContextualFileReference.of(userFile)).build()
            );
            // Children are refreshed whether the store was just added or already present.
            DataStorage.get().refreshChildren(e);
        }
        var systemFile = SshConfig.getSystemConfigFile(shellControl);
        var systemConfig = SshConfig.load(shellControl, systemFile);
        if (systemConfig.getConfigEntries().size() > 1) {
            var e = DataStorage.get().addStoreIfNotPresent(
                    entry,
                    "SSH system config",
                    SshConnectionStore.builder().host(entry.ref()).configFile(ContextualFileReference.of(systemFile)).build()
            );
            DataStorage.get().refreshChildren(e);
        }
    }
}
