/*
 * Adds an action to container entries that opens a terminal streaming that container's logs. The
 * provider supplies the label, icon, applicable store class and id. The nested Action is built
 * through SuperBuilder and deserialized through Jackson, and it runs the host command when
 * executed.
 */
package io.miraria.ext.proc.applecontainer;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.ShellStore;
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
            // Follows the reference chain from container to install group to host, because the log
            // command runs on the host's shell and not inside the container.
            var containerStore = ref.getStore();
            var instStore = containerStore.getInstall().getStore();
            var host = instStore.getHost().getStore();
            // Reuses the host's open session or starts one.
            var c = host.getOrStartSession();
            var view = new AppleContainerCommandView(c);
            // containerMachine is a nullable Boolean, and null counts as false. The machine
            // variant of the log command is used only when the flag is explicitly true.
            var cmd = view.streamLogs(containerStore.getName(), containerStore.getContainerMachine() != null && containerStore.getContainerMachine());
            // pauseOnExit keeps the terminal open after the log stream ends, so the last output
            // stays readable.
            TerminalLaunch.builder()
                    .entry(ref.get())
                    .command(cmd)
                    .pauseOnExit(true)
                    .launch();
        }
    }
}
