/*
 * Adds an Open-category browser menu item that opens the selected directory in a new SFTP file
 * system session. isApplicable admits only a full-session browser tab that has a shell, whose
 * connection store is an SftpCapableStore, and that has exactly one directory selected. execute
 * then asks the full-session model to open a file system asynchronously. It builds that file
 * system from the store's createSftpFileSystem and starts it at the selected directory's path.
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
import io.miraria.ext.proc.vm.SftpCapableStore;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class OpenSftpMenuLeaf implements BrowserMenuLeafProvider {

    @Override
    public void execute(BrowserFileSystemTabModel model, List<BrowserEntry> selection) {
        // Only the first entry is read; isApplicable admits selections of exactly one directory.
        var e = selection.getFirst();
        if (model.getBrowserModel() instanceof BrowserFullSessionModel bfsm) {
            // The new file system comes from the tab's own connection entry, and the third
            // function fixes its start location to the selected directory's path.
            bfsm.openFileSystemAsync(
                    model.getEntry().asNeeded(),
                    ref -> {
                        // The unchecked cast depends on isApplicable, which requires the tab
                        // entry's store to be an SftpCapableStore.
                        var store = (SftpCapableStore) ref.getStore();
                        return store.createSftpFileSystem();
                    },
                    fileSystemModel -> e.getRawFileEntry().getPath(),
                    null);
        }
    }

    @Override
    public boolean isApplicable(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // Tabs whose file system has no shell never offer this item.
        if (model.getFileSystem().getShell().isEmpty()) {
            return false;
        }

        if (!(model.getEntry().getStore() instanceof SftpCapableStore)) {
            return false;
        }

        // With the size fixed at one, the stream only checks that the single entry is a directory,
        // so a selected file or two selected directories are rejected.
        return model.getBrowserModel() instanceof BrowserFullSessionModel
                && entries.size() == 1
                && entries.stream().allMatch(browserEntry -> {
                    if (browserEntry.getRawFileEntry().getKind() == FileKind.DIRECTORY) {
                        return true;
                    }

                    return false;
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
        // Empty selections are accepted here, but isApplicable still requires exactly one entry.
        return true;
    }
}
