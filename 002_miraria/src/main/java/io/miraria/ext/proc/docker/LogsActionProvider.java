/*
 * Adds a hub menu entry for compose project stores that opens a terminal showing the project's
 * container logs. LogsAction goes from the project to its context, then to the command store, then
 * to the host, and starts or reuses a shell session there. It then builds a compose command scoped
 * to the context name and the project's config files. Finally it runs that command's logs
 * invocation in a terminal titled "Logs" and bound to the project entry.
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

public final class LogsActionProvider implements HubLeafProvider<DockerComposeProjectStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<DockerComposeProjectStore> ref) {
        return LogsAction.builder().ref(ref).build();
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
        return "dockerComposeLogs";
    }

    @SuperBuilder
    @Jacksonized
    public static class LogsAction extends StoreAction<DockerComposeProjectStore> {

        @Override
        public void executeImpl() throws Exception {
            var proj = ref.<DockerComposeProjectStore>getStore();
            // The restriction check comes before the session is started, so a restricted project
            // never opens a shell on the host.
            proj.throwIfRestricted();
            var c = proj.getContext().getStore();
            var r = c.getCmd().getStore().getHost();
            var session = r.getStore().getOrStartSession();
            // All of the project's config files are passed here, unlike the browse action, which
            // looks only at the first one.
            var proc = new DockerCommandView(session).composeProject(c.getName(), proj.getConfigFiles());
            // The terminal is attached to the project's entry through ref.get() and waits on exit,
            // because pauseOnExit is true.
            TerminalLaunch.builder()
                    .pauseOnExit(true)
                    .entry(ref.get())
                    .title("Logs")
                    .command(proc.logs())
                    .launch();
        }
    }
}
