/*
 * Adds a hub action for container stores that opens a terminal attached to the container's main
 * process. createAction wraps the entry reference in an AttachAction. When run, the action first
 * lets the owning compose project reject it if restricted. It then reaches the host session
 * through the context, command and host stores and asks the command view for an attach command.
 * Finally it launches that command in a terminal tied to the entry.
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

public final class DockerContainerAttachProvider implements HubLeafProvider<DockerContainerStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<DockerContainerStore> ref) {
        // The action keeps only the entry reference and resolves the store again when it runs.
        return AttachAction.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerContainerStore> store) {
        return AppI18n.observable("attachContainer");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerContainerStore> o) {
        return new LabelGraphic.IconGraphic("mdi2a-attachment");
    }

    @Override
    public Class<DockerContainerStore> getApplicableClass() {
        return DockerContainerStore.class;
    }

    /**
     * The JsonTypeName sets the serialized type name, and Jacksonized lets Jackson deserialize
     * through the SuperBuilder.
     */
    @Jacksonized
    @SuperBuilder
    @JsonTypeName("attachDockerContainer")
    public static class AttachAction extends StoreAction<DockerContainerStore> {

        @Override
        public void executeImpl() throws Exception {
            var container = ref.getStore();
            // composeProject is null for containers outside a compose project, so only those
            // inside one go through the restriction check, which throws before any session is
            // opened.
            if (container.getComposeProject() != null) {
                container.getComposeProject().getStore().throwIfRestricted();
            }

            // getOrStartSession reuses the host's shell session or starts one, and every later
            // command runs on it.
            var sc = container.getContext()
                    .getStore()
                    .getCmd()
                    .getStore()
                    .getHost()
                    .getStore()
                    .getOrStartSession();
            var view = container.commandView(sc);
            var cmd = view.attach(container.getContainerName());
            // The command is only built by the view; the terminal runs it, with ref.get() linking
            // the window to the stored entry.
            TerminalLaunch.builder().entry(ref.get()).command(cmd).launch();
        }
    }
}
