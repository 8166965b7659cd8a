/*
 * Adds a major hub action that opens a terminal for a compose project. The provider builds a
 * TerminalAction bound to the selected entry. When run, the action checks the project's
 * restriction, gets a shell session on the docker context's host and launches a terminal on that
 * session. The terminal starts in the directory that holds the project's first config file.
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

public class DockerComposeTerminalActionProvider implements HubLeafProvider<DockerComposeProjectStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<DockerComposeProjectStore> ref) {
        return TerminalAction.builder().ref(ref).build();
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DockerComposeProjectStore> store) {
        return AppI18n.observable("openTerminal");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DockerComposeProjectStore> store) {
        return new LabelGraphic.IconGraphic("mdi2c-console");
    }

    @Override
    public Class<DockerComposeProjectStore> getApplicableClass() {
        return DockerComposeProjectStore.class;
    }

    @Override
    public String getId() {
        return "openDockerComposeTerminal";
    }

    @SuperBuilder
    @Jacksonized
    public static class TerminalAction extends StoreAction<DockerComposeProjectStore> {
        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            // A restricted project fails here, before any session is opened or terminal launched.
            store.throwIfRestricted();

            var sc = store.getContext().getStore().getCmd().getStore().getHost().getStore().getOrStartSession();
            // The project needs at least one config file: getFirst throws NoSuchElementException
            // on an empty list.
            var workDir = store.getConfigFiles().getFirst().getParent();
            TerminalLaunch.builder()
                    .entry(ref.get())
                    .command(sc)
                    .directory(workDir)
                    .launch();
        }
    }
}
