/*
 * Adds a major "browse" action to SSH connection entries in the hub. When it runs, the action
 * opens a file browser session on the machine that holds the connection's config. It then lets
 * that session start in the directory of the config file.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.hub.action.AbstractAction;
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

public final class SshConfigBrowseActionProvider implements HubLeafProvider<SshConnectionStore> {

    @Override
    public Class<SshConnectionStore> getApplicableClass() {
        return SshConnectionStore.class;
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<SshConnectionStore> store) {
        return Action.builder().ref(store).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<SshConnectionStore> store) {
        return AppI18n.observable("browse");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<SshConnectionStore> store) {
        return new LabelGraphic.IconGraphic("mdi2f-folder-search-outline");
    }

    @Override
    public String getId() {
        return "browseSshConfig";
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<SshConnectionStore> {

        @Override
        public void executeImpl() {
            // A connection without a host entry is browsed on the local machine.
            DataStoreEntryRef host = ref.getStore().getHost() != null ? ref.getStore().getHost().asNeeded() : DataStorage.get().local().ref();
            BrowserFullSessionModel.DEFAULT.openFileSystemAsync(host, null, model -> {
                // This callback runs once the file system is open. A stored config file is
                // resolved against the opened shell; otherwise the user's ~/.ssh/config on that
                // shell is used. The returned parent directory is where browsing starts.
                var path = ref.getStore().getConfigFile() != null ? ref.getStore().getConfigFile().toAbsoluteFilePath(model.getFileSystem().getShell().orElseThrow()) : SshConfig.getUserConfigFile(model.getFileSystem().getShell().orElseThrow());
                return path.getParent();
            }, new SimpleBooleanProperty());
        }
    }
}
