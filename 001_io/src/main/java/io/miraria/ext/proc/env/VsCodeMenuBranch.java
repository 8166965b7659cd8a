/*
 * Builds an Open-category submenu of editors that can open a path on the current connection.
 * getBranchingActions returns one leaf per editor, each made by createEditorLeaf from an
 * ExternalEditor descriptor and a function that turns a connection reference and a path into that
 * editor's action. A leaf is applicable only when the browser's wrapped file system is a
 * ConnectionFileSystem and the editor accepts the tab's store. When run, a leaf opens the first
 * selected entry, or the current directory if nothing is selected, by executing the built action
 * asynchronously.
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
import io.miraria.app.ext.ConnectionFileSystem;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.FilePath;
import io.miraria.ext.proc.ssh.AntigravityActionProvider;
import io.miraria.ext.proc.ssh.ExternalEditor;
import io.miraria.ext.proc.ssh.SshCursorActionProvider;
import io.miraria.ext.proc.ssh.SshKiroActionProvider;
import io.miraria.ext.proc.ssh.SshTraeActionProvider;
import io.miraria.ext.proc.ssh.SshVsCodeActionProvider;
import io.miraria.ext.proc.ssh.SshVsCodeInsidersActionProvider;
import io.miraria.ext.proc.ssh.SshVsCodiumActionProvider;
import io.miraria.ext.proc.ssh.SshWindsurfProvider;

import java.util.List;
import java.util.function.BiFunction;

import javafx.beans.value.ObservableValue;

public final class VsCodeMenuBranch implements BrowserMenuBranchProvider {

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
        // Lets the submenu appear with nothing selected; its leaves then fall back to the current
        // directory.
        return true;
    }

    /**
     * The editor descriptor supplies the label key and the store check, and the function supplies
     * the action, so an extra editor needs only one more call in getBranchingActions.
     */
    private BrowserMenuLeafProvider createEditorLeaf(ExternalEditor editor, BiFunction<DataStoreEntryRef, FilePath, AbstractAction> fct) {
        return new BrowserMenuLeafProvider() {

            @Override
            public void execute(BrowserFileSystemTabModel model, List<BrowserEntry> selection) {
                // Example: with nothing selected in /home/u the path is /home/u; with a.txt and b
                // selected there, only the path of a.txt is used.
                var p = selection.isEmpty() ? model.getCurrentPath().get() : selection.getFirst().getRawFileEntry().getPath();
                // The tab entry is cast to the reference type the action builders take, and the
                // resulting action is started with executeAsync.
                fct.apply(model.getEntry().asNeeded(), p).executeAsync();
            }

            @Override
            public boolean isApplicable(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
                // Applicability ignores the selection and depends only on the wrapped file system
                // type and the editor's check of the tab's store.
                if (model.getFileSystem().getWrappedFileSystem() instanceof ConnectionFileSystem<?> cfs) {
                    if (editor.isApplicable(model.getEntry().getStore())) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
                return AppI18n.observable(editor.getNameKey());
            }

            @Override
            public boolean acceptsEmptySelection() {
                // Matches the branch, so each leaf stays available with no selection.
                return true;
            }
        };
    }

    @Override
    public List<? extends BrowserMenuItemProvider> getBranchingActions(
            BrowserFileSystemTabModel model, List<BrowserEntry> branchEntries) {
        // Eight leaves are built on each call, in list order, and each pairs an editor descriptor
        // with the builder of its own action class, all filled with the same ref and file values.
        return List.of(
                createEditorLeaf(
                        ExternalEditor.vsCode,
                        (ref, p) -> SshVsCodeActionProvider.SshVsCodeAction.builder().ref(ref).file(p).build()),
                createEditorLeaf(
                        ExternalEditor.vsCodeInsiders,
                        (ref, p) -> SshVsCodeInsidersActionProvider.SshVsCodeInsidersAction.builder().ref(ref).file(p).build()),
                createEditorLeaf(
                        ExternalEditor.cursor,
                        (ref, p) ->
                                SshCursorActionProvider.OpenCursorAction.builder().ref(ref).file(p).build()),
                createEditorLeaf(
                        ExternalEditor.windsurf,
                        (ref, p) ->
                                SshWindsurfProvider.SshWindsurfAction.builder().ref(ref).file(p).build()),
                createEditorLeaf(
                        ExternalEditor.kiro,
                        (ref, p) ->
                                SshKiroActionProvider.SshKiroAction.builder().ref(ref).file(p).build()),
                createEditorLeaf(
                        ExternalEditor.trae,
                        (ref, p) -> SshTraeActionProvider.OpenVsTraeAction.builder().ref(ref).file(p).build()),
                createEditorLeaf(
                        ExternalEditor.vsCodium,
                        (ref, p) ->
                                SshVsCodiumActionProvider.SshVsCodiumAction.builder().ref(ref).file(p).build()),
                createEditorLeaf(
                        ExternalEditor.antigravity,
                        (ref, p) ->
                                AntigravityActionProvider.OpenAntigravityAction.builder().ref(ref).file(p).build()));
    }
}
