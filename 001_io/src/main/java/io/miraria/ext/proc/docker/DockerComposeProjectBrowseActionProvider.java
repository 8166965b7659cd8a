/*
 * Adds a major hub action to Docker service stores that opens a file browser on the Docker host.
 * The browser starts in the folder of the service's first compose config file. The action walks
 * from the service to its context, then to the command store, whose host supplies the file system.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public class DockerComposeProjectBrowseActionProvider implements HubLeafProvider<DockerServiceStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<DockerServiceStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerServiceStore> ref) {
        return AppI18n.observable("browseDirectory");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerServiceStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2f-folder-open-outline");
    }

    @Override
    public Class<DockerServiceStore> getApplicableClass() {
        return DockerServiceStore.class;
    }

    @Override
    public String getId() {
        return "browseComposeProject";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<DockerServiceStore> {

        @Override
        public void executeImpl() {
            var store = ref.getStore();
            // Checked before any navigation, so a restricted store stops the action before the
            // browser is opened.
            store.throwIfRestricted();
            // The casts assume that the service's context holds a DockerContextStore whose cmd
            // points at a DockerCmdStore; any other type throws ClassCastException.
            var cmd = (DockerCmdStore) ((DockerContextStore) store.getContext().getStore())
                    .getCmd()
                    .getStore();
            BrowserFullSessionModel.DEFAULT.openFileSystemAsync(
                    cmd.getHost(), null, model -> store.getConfigFiles().getFirst().getParent(), null);
        }
    }
}
