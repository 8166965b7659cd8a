/*
 * Quick-connect provider for the "sftp" keyword. Opening an entry switches the layout to the
 * browser and opens the entry asynchronously as a file system built by createSftpFileSystem,
 * rather than through the store's general file system choice.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.core.AppLayoutModel;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.ext.proc.vm.VmSftpStore;

public final class SftpStoreBrowserProvider extends SshQuickConnectProvider {
    @Override
    public String getName() {
        return "sftp";
    }

    @Override
    public String getPlaceholder() {
        return "sftp user@host[:port]";
    }

    @Override
    public void open(DataStoreEntry entry) {
        AppLayoutModel.get().selectBrowser();
        BrowserFullSessionModel.DEFAULT.<VmSftpStore>openFileSystemAsync(
                entry.ref().asNeeded(),
                ref -> ref.getStore().createSftpFileSystem(),
                model -> null,
                null);
    }
}
