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
        entries.forEach(entry -> {
            if (model.getBrowserModel() instanceof BrowserFullSessionModel browserSession) {
                browserSession.openFileSystemAsync(storeEntry.ref(), null, fileSystemModel -> {
                    var shell = fileSystemModel.getFileSystem().getShell().orElseThrow();
                    return shell.getParentSystemAccess()
                            .translateFromLocalSystemPath(entry.getRawFileEntry().getPath());
                }, null);
            }
        });
    }

    @Override
    public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> selected) {
        return new SimpleStringProperty(storeEntry.getName());
    }
}
