/*
 * Opens an SSH-based terminal into an LXC container, offered only for containers that are
 * configured for SSH. The Action takes the terminal command from the container store's
 * createLxcTerminalCommand and launches it attached to the container's entry. The window stays
 * open after the command exits and is titled with the container's VMID.
 */
package io.miraria.ext.proc.proxmox;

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

public final class ProxmoxContainerLxcTerminalActionProvider implements HubLeafProvider<ProxmoxContainerStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxContainerStore> store) {
        return Action.builder().ref(store).build();
    }

    /**
     * The provider is hidden unless the container reports isConfiguredForSsh, so executeImpl only
     * runs for such containers when it is reached through this menu.
     */
    @Override
    public boolean isApplicable(DataStoreEntryRef<ProxmoxContainerStore> store) {
        return store.getStore().isConfiguredForSsh();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxContainerStore> store) {
        return AppI18n.observable("openLxcTerminal");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxContainerStore> store) {
        return new LabelGraphic.IconGraphic("mdi2c-console");
    }

    @Override
    public Class<ProxmoxContainerStore> getApplicableClass() {
        return ProxmoxContainerStore.class;
    }

    @Override
    public String getId() {
        return "proxmoxLxcTerminal";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<ProxmoxContainerStore> {

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            // container is just a second name for the same store object.
            var container = store;
            var cmd = store.createLxcTerminalCommand();
            // pauseOnExit keeps the window open after the session ends, so its last output can
            // still be read. For vmid 105 the title is "105 - LXC Terminal".
            TerminalLaunch.builder().pauseOnExit(true).entry(ref.get()).title(container.getVmid() + " - LXC Terminal").command(cmd).launch();
        }
    }
}
