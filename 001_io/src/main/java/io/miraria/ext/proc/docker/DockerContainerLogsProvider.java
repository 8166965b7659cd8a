/*
 * Adds a hub action that shows a container's logs in a terminal window. The provider reports a
 * fixed id and builds a LogsAction from the entry reference. When run, the action lets the compose
 * project reject it if restricted. It then resolves the host session through the context, command
 * and host stores and gets a logs command from the command view. That command is launched in a
 * terminal titled "Logs" that pauses when the command exits.
 */
package io.miraria.ext.proc.docker;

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

public final class DockerContainerLogsProvider implements HubLeafProvider<DockerContainerStore> {

    @Override
    public String getId() {
        // This fixed identifier is what getId returns for the logs action.
        return "openDockerContainerLogs";
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<DockerContainerStore> ref) {
        return LogsAction.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerContainerStore> store) {
        return AppI18n.observable("containerLogs");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerContainerStore> o) {
        return new LabelGraphic.IconGraphic("mdi2v-view-list-outline");
    }

    @Override
    public Class<DockerContainerStore> getApplicableClass() {
        return DockerContainerStore.class;
    }

    @Jacksonized
    @SuperBuilder
    public static class LogsAction extends StoreAction<DockerContainerStore> {

        @Override
        public void executeImpl() throws Exception {
            var container = ref.getStore();
            // This check only applies to containers that belong to a compose project, and a
            // restricted project stops the action here.
            if (container.getComposeProject() != null) {
                container.getComposeProject().getStore().throwIfRestricted();
            }

            var sc = container.getContext()
                    .getStore()
                    .getCmd()
                    .getStore()
                    .getHost()
                    .getStore()
                    .getOrStartSession();
            var view = container.commandView(sc);
            // logs only builds the command line on the host session; the terminal launched below
            // runs it.
            var cmd = view.logs(container.getContainerName());
            // The terminal is set to pause on exit, so it waits when the logs command ends. The
            // window title is the literal "Logs", not a translated string.
            TerminalLaunch.builder()
                    .pauseOnExit(true)
                    .entry(ref.get())
                    .title("Logs")
                    .command(cmd)
                    .launch();
        }
    }
}
