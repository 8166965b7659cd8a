/*
 * Adds an editor submenu to the OPEN category of the file browser menu, with one leaf for each
 * supported editor launcher. Each leaf works out which connection to launch against: for a
 * ShellDialectStore tab that is its host, otherwise the tab's own entry. It also picks a path,
 * which is the first selected entry or, with nothing selected, the current directory. It then
 * builds that editor's action through a factory and starts it. A leaf is shown only when its
 * launcher reports support for the same resolved store.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuBranchProvider;
import io.miraria.app.browser.menu.BrowserMenuCategory;
import io.miraria.app.browser.menu.BrowserMenuItemProvider;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.ShellStore;
import io.miraria.app.util.FilePath;
import io.miraria.ext.proc.ssh.AntigravityActionProvider;
import io.miraria.ext.proc.ssh.EditorLauncher;
import io.miraria.ext.proc.ssh.KiroActionProvider;
import io.miraria.ext.proc.ssh.SshCursorActionProvider;
import io.miraria.ext.proc.ssh.SshTraeActionProvider;
import io.miraria.ext.proc.ssh.SshVsCodeActionProvider;
import io.miraria.ext.proc.ssh.SshVsCodeInsidersActionProvider;
import io.miraria.ext.proc.ssh.SshVsCodiumActionProvider;
import io.miraria.ext.proc.ssh.WindsurfActionProvider;

import java.util.List;
import java.util.function.BiFunction;

import javafx.beans.value.ObservableValue;

/**
 * Branch node only: it has no action of its own and delegates everything to the leaves from
 * getBranchingActions.
 */
public final class OpenInVsCodeBranchProvider implements BrowserMenuBranchProvider {
    @Override
    public LabelGraphic getIcon() {
        return new LabelGraphic.IconGraphic("mdi2m-microsoft-visual-studio-code");
    }

    @Override
    public BrowserMenuCategory getCategory() {
        return BrowserMenuCategory.OPEN;
    }

    @Override
    public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        return AppI18n.observable("openInVsCode");
    }

    @Override
    public boolean acceptsEmptySelection() {
        // Returning true keeps the submenu available in empty space of a directory listing, where
        // each leaf falls back to the current directory.
        return true;
    }

    @Override
    public List<? extends BrowserMenuItemProvider> getBranchingActions(
            BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // The list order is the menu order. Each launcher supplies the label and the support
        // check, and the paired lambda builds the action for that editor from the resolved
        // connection and path.
        return List.of(
                createLeafProvider(
                        EditorLauncher.vsCode,
                        (ref, path) -> SshVsCodeActionProvider.SshVsCodeAction.builder()
                                .ref(ref)
                                .file(path)
                                .build()),
                createLeafProvider(
                        EditorLauncher.vsCodeInsiders,
                        (ref, path) -> SshVsCodeInsidersActionProvider.SshVsCodeInsidersAction.builder()
                                .ref(ref)
                                .file(path)
                                .build()),
                createLeafProvider(
                        EditorLauncher.cursor,
                        (ref, path) -> SshCursorActionProvider.OpenCursorAction.builder()
                                .ref(ref)
                                .file(path)
                                .build()),
                createLeafProvider(
                        EditorLauncher.windsurf,
                        (ref, path) -> WindsurfActionProvider.WindsurfAction.builder()
                                .ref(ref)
                                .file(path)
                                .build()),
                createLeafProvider(
                        EditorLauncher.kiro,
                        (ref, path) -> KiroActionProvider.KiroAction.builder()
                                .ref(ref)
                                .file(path)
                                .build()),
                createLeafProvider(
                        EditorLauncher.trae,
                        (ref, path) -> SshTraeActionProvider.SshTraeAction.builder()
                                .ref(ref)
                                .file(path)
                                .build()),
                createLeafProvider(
                        EditorLauncher.vsCodium,
                        (ref, path) -> SshVsCodiumActionProvider.VsCodiumAction.builder()
                                .ref(ref)
                                .file(path)
                                .build()),
                createLeafProvider(
                        EditorLauncher.antigravity,
                        (ref, path) -> AntigravityActionProvider.AntigravityAction.builder()
                                .ref(ref)
                                .file(path)
                                .build()));
    }

    /**
     * Closes over the launcher and the factory, so one anonymous leaf class serves all eight
     * editors. The factory receives the resolved connection reference and the target path.
     */
    private BrowserMenuLeafProvider createLeafProvider(
            EditorLauncher launcher, BiFunction<DataStoreEntryRef<ShellStore>, FilePath, AbstractAction> factory) {
        return new BrowserMenuLeafProvider() {
            @Override
            public void execute(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
                // Shell environments are opened through their host connection
                DataStoreEntryRef<?> shell;
                // A shell environment store is not launched against directly; its host entry is
                // used instead, so the editor connects to the underlying machine.
                var store = model.getEntry().getStore();
                if (store instanceof ShellDialectStore s) {
                    shell = s.getHost();
                } else {
                    shell = model.getEntry();
                }
                // Only the first selected entry is used. For example, selecting /a and /b opens
                // /a, and an empty selection opens the tab's current path.
                FilePath path = entries.isEmpty()
                        ? model.getCurrentPath().get()
                        : entries.getFirst().getRawFileEntry().getPath();

                // asNeeded narrows the wildcard reference to the ShellStore reference type the
                // factory expects, and the built action is started with executeAsync.
                factory.apply(shell.asNeeded(), path).executeAsync();
            }

            @Override
            public boolean isApplicable(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
                // Resolves the connection exactly as execute does, so the support check matches
                // the store the editor would actually open.
                DataStoreEntryRef<?> shell;
                var store = model.getEntry().getStore();
                if (store instanceof ShellDialectStore s) {
                    shell = s.getHost();
                } else {
                    shell = model.getEntry();
                }
                // Visibility depends only on the resolved store, not on the selection, which is
                // why empty selections are accepted.
                return launcher.isSupported(shell.getStore());
            }

            @Override
            public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
                return AppI18n.observable(launcher.getNameKey());
            }

            @Override
            public boolean acceptsEmptySelection() {
                return true;
            }
        };
    }
}
