/*
 * Adds a hub action on Docker Compose project entries that opens a terminal streaming the
 * project's container logs. The provider supplies the label, icon, id and applicable type.
 * createAction wraps the chosen entry in an Action, and its executeImpl finds the host shell
 * session through the project's context and that context's docker command store.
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

public final class DockerComposeProjectLogsActionProvider implements HubLeafProvider<DockerComposeProjectStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<DockerComposeProjectStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerComposeProjectStore> store) {
        return AppI18n.observable("containerLogs");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerComposeProjectStore> store) {
        return new LabelGraphic.IconGraphic("mdi2v-view-list-outline");
    }

    @Override
    public Class<DockerComposeProjectStore> getApplicableClass() {
        return DockerComposeProjectStore.class;
    }

    @Override
    public String getId() {
        return "dockerComposeProjectLogs";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<DockerComposeProjectStore> {

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            // Called before any session is opened, so if it throws, no host session is started.
            store.throwIfRestricted();

            // Walks from project to context, then to the docker command store and its host. The
            // cast assumes the context's cmd entry holds a DockerCmdStore and throws
            // ClassCastException otherwise.
            var sc = ((DockerCmdStore) store.getContext().getStore().getCmd().getStore())
                    .getHost()
                    .getStore()
                    .getOrStartSession();
            var cmd = new DockerCommandView(sc);
            // The context name together with the project's config files selects which compose
            // project the logs come from.
            var project = cmd.composeProjectView(
                    store.getContext().getStore().getName(), store.getConfigFiles());
            // The terminal is asked to stay open even after the log command ends, so its last
            // output remains visible.
            TerminalLaunch.builder()
                    .alwaysKeepOpen(true)
                    .entry(ref.get())
                    .title("Logs")
                    .command(project.streamLogs())
                    .launch();
        }
    }
}
