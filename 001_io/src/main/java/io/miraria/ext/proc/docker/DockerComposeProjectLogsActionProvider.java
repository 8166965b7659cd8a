/*
 * Adds a hub action to Docker service stores that shows the compose project's logs in a terminal.
 * The action reaches the host session through the context and the command store. It asks
 * DockerCheck for a logs command built from the context name and the service's config files. It
 * then launches that command in a terminal titled Logs, which pauses when the command exits.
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

public class DockerComposeProjectLogsActionProvider implements HubLeafProvider<DockerServiceStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<DockerServiceStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerServiceStore> ref) {
        return AppI18n.observable("containerLogs");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerServiceStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2v-view-list-outline");
    }

    @Override
    public Class<DockerServiceStore> getApplicableClass() {
        return DockerServiceStore.class;
    }

    @Override
    public String getId() {
        return "dockerComposeProjectLogs";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<DockerServiceStore> {

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            // Runs before the session is opened, so a restricted store issues no commands at all.
            store.throwIfRestricted();

            // Gets or starts the host's shell session; the casts assume that context and cmd hold
            // a DockerContextStore and a DockerCmdStore.
            var context = ((DockerCmdStore) ((DockerContextStore) store.getContext().getStore())
                            .getCmd()
                            .getStore())
                    .getHost()
                    .getStore()
                    .getOrStartSession();
            // The logs command is built from the context's name together with every config file
            // listed for the service.
            var d = new DockerCheck(context)
                    .logs(
                            ((DockerContextStore)
                                            ref.getStore().getContext().getStore())
                                    .getName(),
                            ref.getStore().getConfigFiles());
            TerminalLaunch.builder()
                    .pauseOnExit(true)
                    .entry(ref.get())
                    .title("Logs")
                    .command(d.getCommand())
                    .launch();
        }
    }
}
