/*
 * Detects SSH config files on the local machine and adds them as stores. create offers the scan
 * only for the local entry, with a flag set when SSH is unavailable or the user config file is
 * missing. scan then reads the user config and the system config in turn; each file that yields
 * more than one host entry becomes a child store, and its children are refreshed.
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
        // Any entry other than the local machine gets no scan opportunity.
        if (!DataStorage.get().local().equals(entry)) {
            return null;
        }

        return new ScanOpportunity(
                "proc.sshConfig",
                !SshSupport.isSshAvailable(sc) || !sc.view().fileExists(SshConfigHost.getUserConfigFile(sc)));
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) throws Exception {
        {
            FilePath p = SshConfigHost.getUserConfigFile(sc);
            var c = SshConfigHost.readFile(sc, p);
            // A file is added only when it parses to more than one host entry; otherwise nothing
            // is created for it.
            if (c.getHosts().size() > 1) {
                var newStore = DataStorage.get()
                        .addStoreIfNotPresent(
                                entry,
                                "SSH config",
                                SshConfigFileStore.builder()
                                        .configFile(ContextualFileReference.of(p))
                                        .build());
                // Children are refreshed right after the add so the hosts from this file appear
                // under the new store.
                DataStorage.get().refreshChildren(newStore);
            }
        }

        {
            // The system-wide file goes through the same steps, under a separate name so the two
            // stores stay distinct.
            FilePath p = SshConfigHost.getSystemConfigFile(sc);
            var c = SshConfigHost.readFile(sc, p);
            if (c.getHosts().size() > 1) {
                var newStore = DataStorage.get()
                        .addStoreIfNotPresent(
                                entry,
                                "SSH system config",
                                SshConfigFileStore.builder()
                                        .configFile(ContextualFileReference.of(p))
                                        .build());
                DataStorage.get().refreshChildren(newStore);
            }
        }
    }
}
