/*
 * Branch menu in the open category that lists one OpenInWslAction for each usable WSL distribution
 * whose WSL host is the system shown in the tab. isApplicable checks the shell, the session type,
 * Windows and a directory-only selection. isActive needs at least one matching distribution, and
 * getBranchingActions builds the leaves from that same lookup.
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
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class OpenInWslMenu implements BrowserMenuBranchProvider {

    @Override
    public LabelGraphic getIcon() {
        return new LabelGraphic.IconGraphic("mdi2l-linux");
    }

    @Override
    public BrowserMenuCategory getCategory() {
        return BrowserMenuCategory.OPEN;
    }

    @Override
    public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> selected) {
        return AppI18n.observable("openInWSL");
    }

    @Override
    public boolean acceptsEmptySelection() {
        return true;
    }

    @Override
    public boolean isApplicable(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // The later cast and orElseThrow rely on this check having confirmed that a shell is
        // present.
        if (model.getFileSystem().getShell().isEmpty()) {
            return false;
        }

        if (!(model.getBrowserModel() instanceof BrowserFullSessionModel)) {
            return false;
        }

        // Only offered on Windows systems
        if (((ShellControl) model.getFileSystem().getShell().orElseThrow()).getOsType() != OsType.WINDOWS) {
            return false;
        }

        // allMatch is true for an empty list, so an empty selection passes, in line with
        // acceptsEmptySelection; a single non-directory entry rejects the menu.
        if (entries.stream().allMatch(e -> e.getRawFileEntry().getKind() == FileKind.DIRECTORY)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isActive(BrowserFileSystemTabModel model) {
        var usable = findWslEntries(model);
        return !usable.isEmpty();
    }

    /**
     * Scans every stored entry on each call, so isActive and getBranchingActions each repeat the
     * full scan.
     */
    private static List<DataStoreEntry> findWslEntries(BrowserFileSystemTabModel model) {
        return DataStorage.get().getStoreEntries().stream()
                .filter(entry -> entry.getValidity().isUsable())
                .filter(entry -> {
                    if (entry.getStore() instanceof WslInstanceStore wslStore) {
                        // Walks two levels up: the distribution's host must hold a WslCmdStore,
                        // and that store's own host entry must be the tab's entry, so
                        // distributions of other machines are left out.
                        var p = ((WslCmdStore) wslStore.getHost().getStore())
                                .getHost().get();
                        return p.ref().equals(model.getEntry());
                    }

                    return false;
                })
                .toList();
    }

    @Override
    public List<BrowserMenuLeafProvider> getBranchingActions(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        return findWslEntries(model).stream()
                .map(e -> (BrowserMenuLeafProvider) new OpenInWslAction(e)).toList();
    }
}
