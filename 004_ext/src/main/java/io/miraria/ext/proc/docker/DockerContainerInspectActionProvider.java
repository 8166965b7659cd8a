/*
 * Adds an "inspect container" hub action, with the id "inspectDockerContainer", for Docker
 * container entries. The provider builds an `Action` bound to the entry reference and supplies its
 * name and icon. When run, the action rejects containers of a restricted compose project. It then
 * gets a shell session on the host of the context's command store, runs inspect for the container
 * name, and opens the returned text in a read-only viewer.
 */
package io.miraria.ext.proc.docker;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.FileOpener;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public class DockerContainerInspectActionProvider implements HubLeafProvider<DockerContainerStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<DockerContainerStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerContainerStore> ref) {
        return AppI18n.observable("inspectContainer");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerContainerStore> store) {
        return new LabelGraphic.IconGraphic("mdi2i-information-outline");
    }

    @Override
    public Class<DockerContainerStore> getApplicableClass() {
        return DockerContainerStore.class;
    }

    @Override
    public String getId() {
        return "inspectDockerContainer";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<DockerContainerStore> {

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            // Containers outside a compose project skip this check. Those inside a restricted
            // project fail here with an expected error, before any command runs.
            if (store.getComposeProject() != null) {
                ((DockerComposeProjectStore) store.getComposeProject().getStore()).throwIfRestricted();
            }

            var parent = (DockerCmdStore) store.getContext().getStore().getCmd().getStore();
            var sc = parent.getHost().getStore().getOrStartSession();
            var view = store.commandView(sc);
            var output = view.inspect(store.getContainerName());
            // The inspect output is shown as read-only text, so edits in the viewer are not
            // written back to the container.
            FileOpener.openReadOnlyString(output);
        }
    }
}
