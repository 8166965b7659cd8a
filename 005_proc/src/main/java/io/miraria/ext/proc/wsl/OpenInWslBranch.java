/*
 * Adds an Open in WSL submenu to Windows file browser tabs, with one leaf per WSL distribution
 * found under the tab's own system. isApplicable decides whether the menu shows, isActive whether
 * it is enabled, and getBranchingActions turns each entry from findEntries into an
 * OpenInWslAction.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuBranchProvider;
import io.miraria.app.browser.menu.BrowserMenuCategory;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.core.AppI18n;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LabelGraphic;
import io.miraria.core.FileKind;
import io.miraria.core.OsType;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class OpenInWslBranch implements BrowserMenuBranchProvider {

    @Override
    public LabelGraphic getIcon(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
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
        return true;
    }

    @Override
    public boolean isApplicable(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // Directories only; an empty selection passes allMatch and, as acceptsEmptySelection
        // allows, makes the action open the current directory. orElseThrow throws if the tab has
        // no shell.
        return model.getBrowserModel() instanceof BrowserFullSessionModel
                && model.getFileSystem().getShell().orElseThrow().getOsType() == OsType.WINDOWS
                && entries.stream()
                        .allMatch(browserEntry -> browserEntry.getRawFileEntry().getKind() == FileKind.DIRECTORY);
    }

    @Override
    public boolean isActive(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        return !findEntries(model).isEmpty();
    }

    /**
     * Searches all stored entries for usable WSL distributions whose host's host is this tab's
     * entry; a distribution's host is the WslCmdStore that listed it, and that store's host is the
     * Windows system.
     */
    private static List<DataStoreEntry> findEntries(BrowserFileSystemTabModel model) {
        return DataStorage.get().getStoreEntries().stream()
                .filter(dataStoreEntry -> dataStoreEntry.getValidity().isUsable())
                .filter(dataStoreEntry -> {
                    var store = dataStoreEntry.getStore();
                    if (!(store instanceof WslDistributionStore wsl)) {
                        return false;
                    }

                    // Compared by entry reference, so distributions under another Windows system
                    // are skipped.
                    return wsl.getHost().getStore().getHost().get().ref().equals(model.getEntry());
                })
                .toList();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<BrowserMenuLeafProvider> getBranchingActions(
            BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // The cast only widens each action to the leaf interface; findEntries runs again on each
        // call instead of reusing isActive's result.
        return findEntries(model).stream().map(OpenInWslAction::new).map(browserMenuLeafProvider -> (BrowserMenuLeafProvider) browserMenuLeafProvider).toList();
    }
}
