/*
 * Menu leaf that opens one WSL distribution in a new browser tab and is named after the
 * distribution's store entry. For each path it asks the full session model to open the
 * distribution's file system asynchronously. Once the new tab's shell exists, it converts the path
 * through that shell's parent system access.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;
import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

final class WslDistroLeafProvider implements BrowserMenuLeafProvider {

    private DataStoreEntry storeEntry;

    WslDistroLeafProvider(WslBranchProvider provider, DataStoreEntry entry) {
        this.storeEntry = entry;
        // The provider is only null-checked, not stored.
        Objects.requireNonNull(provider);
    }

    @Override
    public void execute(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // One tab opens per selected entry, and one for the current directory when none is selected.
        var paths = entries.isEmpty()
                ? List.of(model.getCurrentPath().get())
                : entries.stream().map(browserEntry -> browserEntry.getRawFileEntry().getPath()).toList();
        paths.forEach(path -> {
            // Models that are not full sessions open nothing; isApplicable already limits the menu
            // to full sessions.
            if (model.getBrowserModel() instanceof BrowserFullSessionModel b) {
                b.openFileSystemAsync(
                        storeEntry.ref(),
                        null,
                        (BrowserFileSystemTabModel m) -> {
                            // Runs against the new tab's model, so the translation uses the
                            // distribution's shell rather than the Windows shell this leaf was
                            // invoked from.
                            return m.getFileSystem().getShell().orElseThrow()
                                    .getParentSystemAccess()
                                    .translateFromLocalSystemPath(path);
                        },
                        null);
            }
        });
    }

    @Override
    public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        return new SimpleStringProperty(storeEntry.getName());
    }
}
