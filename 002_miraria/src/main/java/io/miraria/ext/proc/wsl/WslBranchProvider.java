/*
 * Adds an "open in WSL" branch to the file browser's Open menu for a Windows connection, with one
 * leaf for each WSL distribution stored under that connection. isApplicable decides visibility
 * from the shell, the session type, the OS and the selection. isActive disables the branch when no
 * matching distribution entries exist, and getBranchingActions turns those same entries into
 * WslDistroLeafProvider items. Distribution lookup scans all stored entries on every call, so the
 * list follows storage without caching.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuBranchProvider;
import io.miraria.app.browser.menu.BrowserMenuCategory;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.FileKind;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class WslBranchProvider implements BrowserMenuBranchProvider {

    @Override
    public LabelGraphic getIcon() {
        return new LabelGraphic.IconGraphic("mdi2l-linux");
    }

    @Override
    public BrowserMenuCategory getCategory() {
        return BrowserMenuCategory.OPEN;
    }

    @Override
    public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        return AppI18n.observable("openInWSL");
    }

    @Override
    public boolean acceptsEmptySelection() {
        // An empty selection is allowed; the leaf then opens the current directory instead of the
        // selected entries.
        return true;
    }

    @Override
    public boolean isApplicable(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // Without a shell no OS type can be read, and the orElseThrow below relies on this check
        // having passed.
        if (model.getFileSystem().getShell().isEmpty()) {
            return false;
        }

        // Only full-session browsers on Windows qualify, and every selected entry must be a
        // directory; an empty selection passes allMatch vacuously.
        if (model.getBrowserModel() instanceof BrowserFullSessionModel
                && model.getFileSystem()
                        .getShell()
                        .orElseThrow()
                        .getOsType()
                        == OsType.WINDOWS
                && entries.stream()
                        .allMatch(browserEntry ->
                                browserEntry.getRawFileEntry().getKind() == FileKind.DIRECTORY)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isActive(BrowserFileSystemTabModel model) {
        return !getDistroEntries(model).isEmpty();
    }

    /**
     * Keeps usable WslInstanceStore entries whose host store is itself hosted on the connection
     * shown in this tab, matched by comparing entry refs.
     */
    private static List<DataStoreEntry> getDistroEntries(BrowserFileSystemTabModel model) {
        return DataStorage.get().getStoreEntries().stream()
                .filter(entry -> entry.getValidity().isUsable())
                .filter(entry -> entry.getStore() instanceof WslInstanceStore)
                .filter(entry -> {
                    var store = (WslInstanceStore) entry.getStore();
                    var parent = store.getHost().getStore();
                    return parent.getHost().get().ref().equals(model.getEntry());
                })
                .toList();
    }

    @Override
    public List<BrowserMenuLeafProvider> getBranchingActions(
            BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        return getDistroEntries(model).stream()
                .map(e -> (BrowserMenuLeafProvider) new WslDistroLeafProvider(this, e))
                .toList();
    }
}
