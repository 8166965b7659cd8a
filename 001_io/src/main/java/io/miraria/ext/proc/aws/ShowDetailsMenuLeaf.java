/*
 * Adds an Alt+Enter entry to the browser's Open menu that shows the metadata of selected S3
 * objects. isApplicable limits it to tabs backed by S3FileSystem in which every selected entry is
 * a regular file. execute works off the calling thread. For each entry it reads head JSON through
 * the tab's file system and opens the result as read-only text.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuCategory;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.FileKind;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.util.FileOpener;
import io.miraria.app.util.ThreadHelper;

import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

public final class ShowDetailsMenuLeaf implements BrowserMenuLeafProvider {

    @Override
    public BrowserMenuCategory getCategory() {
        return BrowserMenuCategory.OPEN;
    }

    @Override
    public KeyCombination getShortcut() {
        return new KeyCodeCombination(KeyCode.ENTER, KeyCombination.ALT_DOWN);
    }

    @Override
    public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // The label is the same whatever the selection.
        return AppI18n.observable("showDetails");
    }

    @Override
    public void execute(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // The remote reads happen asynchronously, so the menu action returns at once.
        ThreadHelper.runFailableAsync(() -> {
            model.getFileSystem().withFileSystem(fileSystem -> {
                // One read-only view is opened per file, so selecting three files opens three
                // views.
                for (var e : entries) {
                    // The cast matches the instanceof test in isApplicable on the wrapped file
                    // system.
                    var value = ((S3FileSystem) fileSystem).readHeadJson(e.getRawFileEntry().getPath());
                    FileOpener.openReadOnlyString(value);
                }
            });
        });
    }

    @Override
    public boolean isApplicable(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // allMatch is true for an empty list, so with nothing selected the entry still applies on
        // an S3 tab. Any directory or other kind in the selection hides it.
        return model.getFileSystem().getWrappedFileSystem() instanceof S3FileSystem && entries.stream().allMatch(entry -> entry.getRawFileEntry().getKind() == FileKind.FILE);
    }

    @Override
    public LabelGraphic getIcon() {
        return new LabelGraphic.IconGraphic("mdi2f-folder-information-outline");
    }
}
