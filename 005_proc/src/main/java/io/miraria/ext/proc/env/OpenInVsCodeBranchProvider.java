/*
 * Adds an "open in VS Code" submenu to the file browser's Open category, and the submenu stays
 * available when nothing is selected. Its branching actions are seven leaves, one for each
 * SshActions kind. Each leaf pairs its kind with a function that builds the matching editor action
 * from a store reference and a file path. The leaves decide on their own whether they apply and
 * run the action they build, so this class only supplies the label, the icon and the list of
 * leaves.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuBranchProvider;
import io.miraria.app.browser.menu.BrowserMenuCategory;
import io.miraria.app.browser.menu.BrowserMenuItemProvider;
import io.miraria.app.core.AppI18n;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LabelGraphic;
import io.miraria.core.FilePath;
import io.miraria.ext.proc.ssh.SshActions;
import io.miraria.ext.proc.ssh.SshCursorActionProvider;
import io.miraria.ext.proc.ssh.SshEditorActionCursorVs;
import io.miraria.ext.proc.ssh.SshEditorActionVsCode;
import io.miraria.ext.proc.ssh.SshEditorActionVsCodeInsiders;
import io.miraria.ext.proc.ssh.SshKiroActionProvider;
import io.miraria.ext.proc.ssh.SshTraeActionProvider;
import io.miraria.ext.proc.ssh.WindsurfProvider;

import java.util.List;
import java.util.function.BiFunction;

import javafx.beans.value.ObservableValue;

public final class OpenInVsCodeBranchProvider implements BrowserMenuBranchProvider {
  @Override
  public BrowserMenuCategory getCategory() {
    return BrowserMenuCategory.OPEN;
  }

  @Override
  public LabelGraphic getIcon(BrowserFileSystemTabModel model, List<BrowserEntry> selected) {
    return new LabelGraphic.IconGraphic("mdi2m-microsoft-visual-studio-code");
  }

  @Override
  public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
    return AppI18n.observable("openInVsCode");
  }

  @Override
  public boolean acceptsEmptySelection() {
    // Keeps the submenu usable with no entry selected, because each leaf then falls back to the
    // tab's current directory.
    return true;
  }

  @Override
  public List<? extends BrowserMenuItemProvider> getBranchingActions(
      BrowserFileSystemTabModel model, List<BrowserEntry> selected) {
    // The list keeps the leaves in the order written here, and List.of makes it unmodifiable. Each
    // lambda runs only when its leaf executes, so showing the menu builds no editor action.
    return List.of(
        createLeaf(
            SshActions.VS_CODE,
            (store, file) ->
                SshEditorActionVsCode.Action.builder().ref(store).file(file).build()),
        createLeaf(
            SshActions.VS_CODE_INSIDERS,
            (store, file) ->
                SshEditorActionVsCodeInsiders.Action.builder().ref(store).file(file).build()),
        createLeaf(
            SshActions.CURSOR,
            (store, file) ->
                SshCursorActionProvider.Action.builder().ref(store).file(file).build()),
        createLeaf(
            SshActions.WINDSURF,
            (store, file) ->
                WindsurfProvider.Action.builder().ref(store).file(file).build()),
        createLeaf(
            SshActions.KIRO,
            (store, file) -> SshKiroActionProvider.Action.builder().ref(store).file(file).build()),
        createLeaf(
            SshActions.TRAE,
            (store, file) -> SshTraeActionProvider.Action.builder().ref(store).file(file).build()),
        createLeaf(
            SshActions.CURSOR_VS,
            (store, file) -> SshEditorActionCursorVs.Action.builder().ref(store).file(file).build()));
  }

  /**
   * The arguments are swapped on purpose: Lombok's generated constructor for OpenInVsCodeLeaf
   * follows field order, which puts the function before the kind.
   */
  private OpenInVsCodeLeaf createLeaf(SshActions kind, BiFunction<DataStoreEntryRef, FilePath, AbstractAction> function) {
    return new OpenInVsCodeLeaf(function, kind);
  }
}
