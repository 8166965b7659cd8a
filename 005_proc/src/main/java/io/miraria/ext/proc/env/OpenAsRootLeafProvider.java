/*
 * Adds an "open as root" entry to the file browser menu. It opens the selected directory in a new
 * tab backed by an elevated ShellEnvironmentStore on the same host. It is offered only in full
 * session browsers, for exactly one selected directory, on systems other than Windows. It is
 * enabled only when the current tab is not already root. The new entry is built with createNew,
 * takes its color and category from the tab's entry, and is handed directly to the browser.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuCategory;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.ext.FileKind;
import io.miraria.core.OsType;

import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

public final class OpenAsRootLeafProvider implements BrowserMenuLeafProvider {

    @Override
    public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> currentEntry) {
        return AppI18n.observable("openAsRoot");
    }

    @Override
    public LabelGraphic getIcon(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        return new LabelGraphic.IconGraphic("mdi2s-square-root");
    }

    @Override
    public BrowserMenuCategory getCategory() {
        return BrowserMenuCategory.OPEN;
    }

    @Override
    public boolean acceptsEmptySelection() {
        return true;
    }

    @Override
    public boolean isActive(BrowserFileSystemTabModel model, List<BrowserEntry> selected) {
        // The root check reads the tab's cache, so an already elevated tab shows the action
        // disabled rather than hidden.
        return !model.getCache().isRoot();
    }

    @Override
    public boolean isApplicable(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // The checks run from cheapest to the one that needs the shell, and the first failing
        // check hides the action.
        if (!(model.getBrowserModel() instanceof BrowserFullSessionModel)) {
            return false;
        }

        if (entries.size() != 1) {
            return false;
        }

        if (!entries.stream().allMatch(entry -> entry.getRawFileEntry().getKind() == FileKind.DIRECTORY)) {
            return false;
        }

        // The tab's file system is expected to have a shell here, because get() on an empty value
        // throws.
        if (model.getFileSystem().getShell().get().getOsType() == OsType.WINDOWS) {
            return false;
        }

        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // This repeats the check from isApplicable, so a call from another kind of browser does
        // nothing.
        if (!(model.getBrowserModel() instanceof BrowserFullSessionModel browser)) {
            return;
        }

        var store = ShellEnvironmentStore.builder()
                .host((DataStoreEntryRef<ShellStore>) model.getEntry())
                .elevated(true)
                .build();
        // The new tab's name derives from the current tab: "server" becomes "server (root)".
        var name = model.getName().getValue() + " (root)";
        var entry = DataStoreEntry.createNew(name, store);
        entry.setColor(DataStorage.get().getEffectiveColor(model.getEntry().get()));
        entry.setCategoryUuid(model.getEntry().get().getCategoryUuid());
        // The start path ignores the new tab's model and always uses the single selected
        // directory. null is passed as the last argument.
        browser.openFileSystemAsync(
                entry.ref(),
                m -> {
                    return entries.getFirst().getRawFileEntry().getPath();
                },
                null);
    }

    @Override
    public KeyCombination getShortcut() {
        // Bound to Shift+R.
        return new KeyCodeCombination(KeyCode.R, KeyCombination.SHIFT_DOWN);
    }
}
