/*
 * Adds a logs action to Docker container entries that opens a terminal showing the container's
 * logs. The provider supplies the label, applicable store class, icon and a fixed id, and
 * createAction wraps the entry reference in a ContainerLogsAction. On execution, the action checks
 * the compose project's restriction when one is set and gets or starts the host session. It then
 * builds the logs command through the context-scoped view and launches it in a terminal titled
 * "Logs".
 */
package io.miraria.ext.proc.docker;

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

public class ContainerLogsProvider implements HubLeafProvider<DockerStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<DockerStore> store) {
        return ContainerLogsAction.builder().ref(store).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerStore> store) {
        return AppI18n.observable("containerLogs");
    }

    @Override
    public Class<DockerStore> getApplicableClass() {
        return DockerStore.class;
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerStore> store) {
        return new LabelGraphic.IconGraphic("mdi2v-view-list-outline");
    }

    @Override
    public String getId() {
        return "openDockerContainerLogs";
    }

    @SuperBuilder
    @Jacksonized
    public static class ContainerLogsAction extends StoreAction<DockerStore> {

        @Override
        public void executeImpl() throws Exception {
            var d = ref.getStore();
            if (d.getComposeProject() != null) {
                d.getComposeProject().getStore().throwIfRestricted();
            }
            var shellControl = d.getContext().getStore().getCmd().getStore().getHost().getStore().getOrStartSession();
            var view = d.commandView(shellControl);
            var cmd = view.logs(d.getContainerName());
            // The pauseOnExit flag keeps the terminal open after the logs command ends, so the
            // final output stays readable.
            TerminalLaunch.builder().pauseOnExit(true).entry(ref.get()).title("Logs").command(cmd).launch();
        }
    }
}
