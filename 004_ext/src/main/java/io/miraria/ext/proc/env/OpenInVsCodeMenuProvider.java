/*
 * Adds a branch under the browser's Open category whose children each open one editor on a folder
 * of the current connection. getBranchingActions pairs each EditorLauncher with a factory that
 * builds that editor's action from an entry ref and a path. createLeafAction wraps each pair in a
 * leaf menu item. That leaf picks the folder, runs the action asynchronously, and is offered only
 * where its launcher supports the tab's store.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuBranchProvider;
import io.miraria.app.browser.menu.BrowserMenuCategory;
import io.miraria.app.browser.menu.BrowserMenuItemProvider;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.FilePath;
import io.miraria.ext.proc.ssh.EditorLauncher;
import io.miraria.ext.proc.ssh.SshAntigravityActionProvider;
import io.miraria.ext.proc.ssh.SshCursorActionProvider;
import io.miraria.ext.proc.ssh.SshKiroActionProvider;
import io.miraria.ext.proc.ssh.SshTraeActionProvider;
import io.miraria.ext.proc.ssh.SshVsCodeActionProvider;
import io.miraria.ext.proc.ssh.SshVsCodeInsidersActionProvider;
import io.miraria.ext.proc.ssh.SshVsCodiumActionProvider;
import io.miraria.ext.proc.ssh.SshWindsurfActionProvider;

import java.util.List;
import java.util.function.BiFunction;

import javafx.beans.value.ObservableValue;

public final class OpenInVsCodeMenuProvider implements BrowserMenuBranchProvider {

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
        // The branch label is fixed and does not depend on the selection.
        return AppI18n.observable("openInVsCode");
    }

    @Override
    public boolean acceptsEmptySelection() {
        // The branch stays available with nothing selected so that the current directory can still
        // be opened.
        return true;
    }

    @Override
    public List<? extends BrowserMenuItemProvider> getBranchingActions(
            BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        // Eight leaves are built; the factories differ only in which Action builder they call, and
        // each receives the same ref and file.
        return List.of(
                // VsCode
                createLeafAction(
                        EditorLauncher.vsCode,
                        (r, f) -> SshVsCodeActionProvider.Action.builder()
                                .ref(r)
                                .file(f)
                                .build()),
                createLeafAction(
                        EditorLauncher.vsCodeInsiders,
                        (r, f) -> SshVsCodeInsidersActionProvider.Action.builder()
                                .ref(r)
                                .file(f)
                                .build()),
                // Cursor
                createLeafAction(
                        EditorLauncher.cursor,
                        (r, f) -> SshCursorActionProvider.Action.builder()
                                .ref(r)
                                .file(f)
                                .build()),
                // Windsurf
                createLeafAction(
                        EditorLauncher.windsurf,
                        (r, f) -> SshWindsurfActionProvider.Action.builder()
                                .ref(r)
                                .file(f)
                                .build()),
                // Kiro
                createLeafAction(
                        EditorLauncher.kiro,
                        (r, f) -> SshKiroActionProvider.Action.builder()
                                .ref(r)
                                .file(f)
                                .build()),
                // Trae
                createLeafAction(
                        EditorLauncher.trae,
                        (r, f) -> SshTraeActionProvider.Action.builder()
                                .ref(r)
                                .file(f)
                                .build()),

                // Codium
                createLeafAction(
                        EditorLauncher.vsCodium,
                        (r, f) -> SshVsCodiumActionProvider.Action.builder()
                                .ref(r)
                                .file(f)
                                .build()),


                // Antigravity
                createLeafAction(
                        EditorLauncher.antigravity,
                        (r, f) -> SshAntigravityActionProvider.Action.builder()
                                .ref(r)
                                .file(f)
                                .build())
        );
    }

    /**
     * The factory gets the tab's entry reference and the chosen folder and returns an action; the
     * leaf itself adds no editor-specific logic.
     */
    private BrowserMenuLeafProvider createLeafAction(
            EditorLauncher ex, BiFunction<DataStoreEntryRef, FilePath, AbstractAction> actionFactory) {
        return new BrowserMenuLeafProvider() {

            @Override
            public void execute(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
                // With no selection the tab's current path is used; otherwise it is the first
                // selected entry's path, whatever its kind and however many are selected, so
                // selecting [a/, b.txt] opens a/.
                var folder = entries.isEmpty()
                        ? model.getCurrentPath().get()
                        : entries.getFirst().getRawFileEntry().getPath();
                // executeAsync keeps the menu handler from waiting on the editor launch.
                actionFactory.apply(model.getEntry().asNeeded(), folder).executeAsync();
            }

            @Override
            public boolean isApplicable(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
                // Applicability depends only on the launcher and the tab's store, not on the
                // selection, so unsupported editors are hidden per connection.
                return ex.isSupported(model.getEntry().getStore());
            }

            @Override
            public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
                // Each leaf is labelled through its launcher's own name key.
                return AppI18n.observable(ex.getNameKey());
            }

            @Override
            public boolean acceptsEmptySelection() {
                // Matches the branch so that each leaf also works on the current directory.
                return true;
            }
        };
    }
}
