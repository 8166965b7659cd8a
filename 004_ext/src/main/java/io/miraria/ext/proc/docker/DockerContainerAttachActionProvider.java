/*
 * Adds an "attach container" hub action for Docker container entries. The provider only supplies
 * the name, icon and applicable class, and builds an `Action` bound to the entry reference. The
 * action is serialized under the type name "attachDockerContainer". When run, it rejects
 * containers that belong to a restricted compose project. It then obtains a shell session on the
 * host of the context's command store and opens a terminal running the container's attach command.
 */
package io.miraria.ext.proc.docker;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public class DockerContainerAttachActionProvider implements HubLeafProvider<DockerContainerStore> {
    @Override
    public AbstractAction createAction(DataStoreEntryRef<DockerContainerStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerContainerStore> store) {
        return AppI18n.observable("attachContainer");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerContainerStore> store) {
        return new LabelGraphic.IconGraphic("mdi2a-attachment");
    }

    @Override
    public Class<DockerContainerStore> getApplicableClass() {
        return DockerContainerStore.class;
    }

    @SuperBuilder
    @Jacksonized
    @JsonTypeName(
            "attachDockerContainer")
    public static class Action extends StoreAction<DockerContainerStore> {

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            // The restriction check runs before any session is opened, so a restricted project
            // fails with an expected error and no host connection is made.
            if (store.getComposeProject() != null) {
                ((DockerComposeProjectStore) store.getComposeProject().getStore()).throwIfRestricted();
            }

            var parent = (DockerCmdStore) store.getContext().getStore().getCmd().getStore();
            var sc = parent.getHost().getStore().getOrStartSession();
            var view = store.commandView(sc);
            // The terminal launch is tied to the referenced entry. The attach command is built by
            // the container's own command view, using its container name.
            TerminalLaunch.builder().entry(ref.get()).command(view.attachContainer(store.getContainerName())).launch();
        }
    }
}
