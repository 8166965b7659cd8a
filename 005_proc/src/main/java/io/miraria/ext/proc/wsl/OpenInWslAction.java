/*
 * Menu leaf that opens one WSL distribution's file system at the paths chosen in a Windows browser
 * tab. Each path is handed to a new tab as a Windows path and is only translated once that tab's
 * shell exists, through its parent-system access.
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

final class OpenInWslAction implements BrowserMenuLeafProvider {

    private DataStoreEntry entry;

    OpenInWslAction(DataStoreEntry entry) {
        this.entry = entry;
    }

    @Override
    public void execute(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // With nothing selected the tab's current directory is used, so the list always holds at
        // least one path.
        var paths = entries.isEmpty()
                ? List.of(model.getCurrentPath().get())
                : entries.stream().map(browserEntry -> browserEntry.getRawFileEntry().getPath()).toList();
        paths.forEach(path -> {
            var browserModel = model.getBrowserModel();
            // Tabs in any other browser model open nothing.
            if (browserModel instanceof BrowserFullSessionModel fullModel) {
                // Runs against the new tab, whose shell is the distribution's; through
                // WslParentSystemAccess this calls wslpath -u inside the distribution to get the
                // Linux form of the Windows path.
                FailableFunction<BrowserFileSystemTabModel, FilePath, Throwable> init =
                        browserTabModel -> {
                            var wslFilePath = browserTabModel
                                    .getFileSystem()
                                    .getShell()
                                    .orElseThrow()
                                    .getParentSystemAccess()
                                    .translateFromLocalSystemPath(path);
                            return wslFilePath;
                        };
                fullModel.openFileSystemAsync(entry.ref(), init, null);
            }
        });
    }

    @Override
    public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        return new SimpleStringProperty(entry.getName());
    }
}
