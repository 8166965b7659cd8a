/*
 * Holds one menu entry for one editor kind. The entry is shown only when that kind supports the
 * store of the browser tab, takes its label from the kind's name key, and on click builds the
 * editor action for a single path and calls executeAsync on it.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.core.AppI18n;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.FilePath;
import io.miraria.ext.proc.ssh.SshActions;

import java.util.List;
import java.util.function.BiFunction;

import javafx.beans.value.ObservableValue;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
final class OpenInVsCodeLeaf implements BrowserMenuLeafProvider {

  private final BiFunction<DataStoreEntryRef, FilePath, AbstractAction> function;
  private final SshActions kind;
  
  @Override
  public boolean isApplicable(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
    // Applicability depends only on the tab's store, not on the selected entries, so a kind is
    // shown or hidden for the whole connection.
    var store = model.getEntry().getStore();
    return kind.isSupported(store);
  }

  @Override
  public ObservableValue<String> getName(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
    return AppI18n.observable(kind.getNameKey());
  }

  @Override
  public void execute(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
    // Without a selection, the current directory is opened
    var p = entries.isEmpty() ? model.getCurrentPath().get() : entries.getFirst().getRawFileEntry().getPath();
    // When several entries are selected, only the first one's path reaches the action.
    var action = function.apply(model.getEntry().asNeeded(), p);
    action.executeAsync();
  }

  @Override
  public boolean acceptsEmptySelection() {
    return true;
  }
}
