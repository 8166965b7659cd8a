/*
 * Menu leaf that opens an SFTP file system tab for a VM store at a selected directory.
 * isApplicable admits only a tab that has a shell and a VM store, sits in a full-session browser,
 * and has exactly one selected directory. execute then asks the full-session model to open a file
 * system produced by the VM store's createSftpFileSystem, starting at that directory.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuCategory;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.FileKind;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.ext.proc.vm.VmSftpStore;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class OpenSftpMenuProvider implements BrowserMenuLeafProvider {

    @Override
    public void execute(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // isApplicable guarantees exactly one selected entry, and that entry is a directory.
        var folder = entries.getFirst();
        // Only a full-session browser model can open another file system; in any other model
        // nothing happens.
        if (model.getBrowserModel() instanceof BrowserFullSessionModel fm) {
            fm.openFileSystemAsync(
                    model.getEntry().asNeeded(),
                    vmStoreDataStoreEntryRef -> {
                        // The opener casts the referenced store to VmSftpStore, which isApplicable
                        // has already checked.
                        var vmStore = (VmSftpStore) vmStoreDataStoreEntryRef.getStore();
                        return vmStore.createSftpFileSystem();
                    },
                    fileSystemModel -> {
                        // The start path ignores the new file system model and returns the
                        // selected directory's path.
                        return folder.getRawFileEntry().getPath();
                    },
                    null);
        }
    }

    @Override
    public boolean isApplicable(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // Without a shell behind the tab's file system the entry is not offered.
        var mountedFileSystem = model.getFileSystem()
                .getShell()
                .isPresent();
        if (!mountedFileSystem) {
            return false;
        }

        var vm = model.getEntry().getStore() instanceof VmSftpStore;
        if (!vm) {
            return false;
        }

        // Apply this only for a single directory
        return model.getBrowserModel() instanceof BrowserFullSessionModel
                && entries.size() == 1
                && entries.stream().allMatch(entry -> {
                    return entry.getRawFileEntry().getKind() == FileKind.DIRECTORY;
                });
    }

    @Override
    public LabelGraphic getIcon() {
        return new LabelGraphic.IconGraphic("mdi2n-newspaper-variant-multiple");
    }

    @Override
    public BrowserMenuCategory getCategory() {
        return BrowserMenuCategory.OPEN;
    }

    @Override
    public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        return AppI18n.observable("openSftp");
    }

    @Override
    public boolean acceptsEmptySelection() {
        return true;
    }
}
