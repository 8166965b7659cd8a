/*
 * Adds a hub action to Docker container entries that opens a terminal running the container's
 * attach command. The provider supplies the label, icon and applicable store class, and
 * createAction wraps the selected entry reference in an AttachContainerAction. When that action
 * runs, it checks the compose project's restriction first and then gets or starts a session on the
 * Docker host. It then builds the attach command through a command view scoped to the container's
 * context and hands that command to a terminal launch.
 */
package io.miraria.ext.proc.docker;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public class ContainerAttachProvider implements HubLeafProvider<DockerStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<DockerStore> store) {
        return AttachContainerAction.builder().ref(store).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerStore> store) {
        return AppI18n.observable("attachContainer");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerStore> store) {
        return new LabelGraphic.IconGraphic("mdi2a-attachment");
    }

    @Override
    public Class<DockerStore> getApplicableClass() {
        return DockerStore.class;
    }

    /**
     * Jackson uses this type name to identify the action when it is serialized or read back.
     */
    @JsonTypeName("attachDockerContainer")
    @SuperBuilder
    @Jacksonized
    public static class AttachContainerAction extends StoreAction<DockerStore> {

        @Override
        public void executeImpl() throws Exception {
            var d = ref.getStore();
            // The compose project is optional, so the restriction check runs only when the
            // container belongs to one, and a throw there stops the action before any session is
            // opened.
            if (d.getComposeProject() != null) {
                d.getComposeProject().getStore().throwIfRestricted();
            }
            // The session belongs to the host behind the context's command store, and it is
            // started here if it is not already open.
            var shellControl = d.getContext().getStore().getCmd().getStore().getHost().getStore().getOrStartSession();

            var view = d.commandView(shellControl);
            var cmd = view.attach(d.getContainerName());
            TerminalLaunch.builder().entry(ref.get()).command(cmd).launch();
        }
    }
}
