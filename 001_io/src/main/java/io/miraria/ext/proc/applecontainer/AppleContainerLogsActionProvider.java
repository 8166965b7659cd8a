/*
 * Adds a logs leaf to the container branch, registered under the id "openAppleContainerLogs". Its
 * action builds a CLI on the host shell of the store's install, gets the "logs -f" command for the
 * container name and launches it in a terminal tied to this entry, with pauseOnExit set.
 */
package io.miraria.ext.proc.applecontainer;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class AppleContainerLogsActionProvider implements HubLeafProvider<AppleContainerStore> {

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<AppleContainerStore> store) {
        return AppI18n.observable("containerLogs");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<AppleContainerStore> store) {
        return new LabelGraphic.IconGraphic("mdi2v-view-list-outline");
    }

    @Override
    public Class<AppleContainerStore> getApplicableClass() {
        return AppleContainerStore.class;
    }

    @Override
    public String getId() {
        return "openAppleContainerLogs";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<AppleContainerStore> {

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            var cli = new AppleContainerCli(
                    ((ShellStore) store.getInstall().getStore().getHost().getStore()).getOrStartSession());
            TerminalLaunch.builder()
                    .entry(ref.get())
                    .command(cli.containerLogs(store.getName()))
                    .pauseOnExit(true)
                    .launch();
        }
    }
}
