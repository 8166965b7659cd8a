/*
 * Adds a browser menu entry, labelled with the stored distribution entry's name, that opens that
 * entry's file system from the selected files. For each selected entry it starts one asynchronous
 * open in the full session model. The start path is found through the new tab's shell and its
 * parent system access, which maps the local path into the distribution.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.FailableFunction;
import io.miraria.core.FilePath;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

final class WslBrowserOpenProvider implements BrowserMenuLeafProvider {

    private DataStoreEntry storeEntry;

    WslBrowserOpenProvider(WslBrowserActions wslBrowserActions, DataStoreEntry entry) {
        this.storeEntry = entry;
    }

    @Override
    public void execute(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        entries.forEach(entry -> {
            // In any other kind of browser model the entry is skipped silently and nothing opens.
            if (model.getBrowserModel() instanceof BrowserFullSessionModel sessionModel) {
                // Translates the local file path into the path as seen from inside the distribution
                FailableFunction<BrowserFileSystemTabModel, FilePath, Throwable> proc = param -> {
                    var sc = param.getFileSystem().getShell().orElseThrow();
                    var vm = sc.getParentSystemAccess();
                    return vm.translateFromLocalSystemPath(entry.getRawFileEntry().getPath());
                };
                // One call per selected entry, so selecting several entries starts several opens.
                sessionModel.openFileSystemAsync(storeEntry.ref(), null, proc, null);
            }
        });
    }

    @Override
    public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        return new SimpleStringProperty(storeEntry.getName());
    }
}
