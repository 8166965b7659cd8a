/*
 * Adds a major "browse" action to SSH config file entries, which opens the local file browser in
 * the folder that holds the config file. The provider supplies the action's id, label, icon and
 * store class, and builds an Action around the entry reference. When run, the action opens the
 * local system and computes the starting folder from the store's config file, or from
 * ~/.ssh/config when the store has none.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public class SshConfigBrowseActionProvider implements HubLeafProvider<SshConfigFileStore> {

    @Override
    public String getId() {
        return "browseSshConfig";
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<SshConfigFileStore> store) {
        return AppI18n.observable("browse");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<SshConfigFileStore> store) {
        return new LabelGraphic.IconGraphic("mdi2f-folder-search-outline");
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<SshConfigFileStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public Class<SshConfigFileStore> getApplicableClass() {
        return SshConfigFileStore.class;
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<SshConfigFileStore> {

        @Override
        public void executeImpl() {
            // Opens asynchronously on the local connection. The callback receives the browser
            // model, and the path it returns is where browsing starts.
            BrowserFullSessionModel.DEFAULT.openFileSystemAsync(
                    DataStorage.get().local().ref(),
                    null,
                    fileBrowserModel -> {
                        // A stored config file is resolved to an absolute path against the
                        // browser's shell. The orElseThrow calls fail if the file system has no
                        // shell.
                        var path = ref.getStore().getConfigFile() != null
                                ? ref.getStore()
                                        .getConfigFile()
                                        .toAbsoluteFilePath(
                                                fileBrowserModel.getFileSystem().getShell().orElseThrow())
                                : SshConfig.getUserConfigFile(
                                        fileBrowserModel.getFileSystem().getShell().orElseThrow());
                        // Returns the parent so the browser opens the folder holding the file.
                        return path.getParent();
                    },
                    new SimpleBooleanProperty());
        }
    }
}
