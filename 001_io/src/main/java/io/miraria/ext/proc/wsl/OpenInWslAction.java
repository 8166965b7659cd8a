/*
 * Menu leaf that opens one WSL distribution entry at the selected directories, or at the current
 * directory when nothing is selected. Each path gets its own asynchronous file system tab on the
 * stored entry, with the path translated by that entry's shell.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

final class OpenInWslAction implements BrowserMenuLeafProvider {

    private DataStoreEntry storeEntry;

    OpenInWslAction(DataStoreEntry storeEntry) {
        this.storeEntry = storeEntry;
    }

    @Override
    public void execute(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // An empty selection falls back to the tab's current path, so the action still opens
        // exactly one tab.
        var paths = entries.isEmpty()
                ? List.of(model.getCurrentPath().get())
                : entries.stream().map(entry -> entry.getRawFileEntry().getPath()).toList();
        paths.forEach(path -> {
            // Only full browser sessions can open new tabs; with any other browser model every
            // path is skipped without notice.
            if (model.getBrowserModel() instanceof BrowserFullSessionModel browserSession) {
                browserSession.openFileSystemAsync(storeEntry.ref(), null, fileSystemModel -> {
                    var shell = fileSystemModel.getFileSystem().getShell().orElseThrow();
                    return shell.getParentSystemAccess()
                            .translateFromLocalSystemPath(path);
                }, null);
            }
        });
    }

    @Override
    public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> selected) {
        return new SimpleStringProperty(storeEntry.getName());
    }
}
