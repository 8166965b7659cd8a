/*
 * Adds a major "browse" action to SSH config store entries in the hub, which opens the file
 * browser on the directory that holds the store's config file. The action runs on the store's
 * host, or on the local machine when no host is set.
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

public final class SshConfigBrowseActionProvider implements HubLeafProvider<SshConfigStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<SshConfigStore> r) {
        return Action.builder().ref(r).build();
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<SshConfigStore> store) {
        return AppI18n.observable("browse");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<SshConfigStore> store) {
        return new LabelGraphic.IconGraphic("mdi2f-folder-search-outline");
    }

    @Override
    public Class<SshConfigStore> getApplicableClass() {
        return SshConfigStore.class;
    }

    @Override
    public String getId() {
        return "browseSshConfig";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<SshConfigStore> {

        @Override
        public void executeImpl() {
            // A store without a host browses the local machine.
            var hostRef = ref.getStore().getHost() != null
                    ? ref.getStore().getHost().asNeeded()
                    : DataStorage.get().local().ref();
            // The start directory is computed in a callback after the file system is open, because
            // the path has to be resolved through that connection's shell.
            BrowserFullSessionModel.DEFAULT.openFileSystemAsync(
                    hostRef,
                    null,
                    bt -> {
                        // A configured file is made absolute using the shell of the opened file
                        // system; without one, the default ~/.ssh/config of that host is used.
                        // orElseThrow fails the callback if the file system has no shell.
                        var configFile = ref.getStore().getConfigFile() != null
                                ? ref.getStore()
                                        .getConfigFile()
                                        .toAbsoluteFilePath(bt.getFileSystem()
                                                .getShell()
                                                .orElseThrow())
                                : SshConfig.defaultConfigFile(bt.getFileSystem()
                                        .getShell()
                                        .orElseThrow());
                        // The browser opens the parent directory, e.g. ~/.ssh, rather than the
                        // file itself.
                        var dir = configFile.getParent();
                        return dir;
                    },
                    new SimpleBooleanProperty());
        }
    }
}
