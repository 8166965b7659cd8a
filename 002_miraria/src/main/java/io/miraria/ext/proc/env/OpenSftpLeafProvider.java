/*
 * Menu leaf that opens a selected directory as a new SFTP file system in the full session browser.
 * isApplicable requires all of the following: a shell-backed file system, a resolved store that is
 * an SftpDataStore supporting SFTP, a full session browser model, and exactly one selected
 * directory. execute resolves the store the same way inside the open callback and starts the new
 * file system at that directory.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuCategory;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.core.AppI18n;
import io.miraria.app.fs.FileKind;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.proc.vm.SftpDataStore;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class OpenSftpLeafProvider implements BrowserMenuLeafProvider {

    @Override
    public boolean acceptsEmptySelection() {
        return true;
    }

    @Override
    public void execute(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // Captured before the asynchronous open, so the callback below uses the path selected at
        // click time.
        var first = entries.getFirst();

        var m = model.getBrowserModel();
        // Only a full session model can open additional file systems; with any other model the
        // action does nothing.
        if (m instanceof BrowserFullSessionModel bm) {
            bm.openFileSystemAsync(
                    model.getEntry().asNeeded(),
                    (ref) -> {
                        // Shell environments open the SFTP connection of their host
                        DataStoreEntryRef<?> shell;
                        // A shell environment is reached through its host's SFTP connection; any
                        // other entry is used as it stands.
                        var store = ref.getStore();
                        if (store instanceof ShellDialectStore s) {
                            shell = s.getHost();
                        } else {
                            shell = model.getEntry();
                        }

                        // The cast holds because isApplicable only shows this action when the
                        // resolved store is an SftpDataStore.
                        var sftpStore = (SftpDataStore) shell.getStore();
                        return sftpStore.createSftpFileSystem();
                    },
                    b -> {
                        // The new file system starts in the selected directory rather than at its
                        // default location.
                        return first.getRawFileEntry().getPath();
                    },
                    null);
        }
    }

    @Override
    public boolean isApplicable(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // Without an open shell the file system cannot be tied to a connection, so the action is
        // hidden.
        if (model.getFileSystem().getShell().isEmpty()) {
            return false;
        }

        DataStoreEntryRef<?> shell;
        var store = model.getEntry().getStore();
        if (store instanceof ShellDialectStore s) {
            shell = s.getHost();
        } else {
            shell = model.getEntry();
        }

        var sftpStore = shell.getStore();
        if (!(sftpStore instanceof SftpDataStore s)) {
            return false;
        }

        if (!s.supportsSftp()) {
            return false;
        }

        if (!(model.getBrowserModel() instanceof BrowserFullSessionModel)) {
            return false;
        }

        // Exactly one entry is required, so this action is absent for an empty selection even
        // though acceptsEmptySelection returns true.
        if (entries.size() != 1) {
            return false;
        }

        // With the size already fixed at one, this checks that the single selected entry is a
        // directory.
        if (!entries.stream().allMatch(e -> e.getRawFileEntry().getKind() == FileKind.DIRECTORY)) {
            return false;
        }

        return true;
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
    public LabelGraphic getIcon() {
        return new LabelGraphic.IconGraphic("mdi2n-newspaper-variant-multiple");
    }
}
