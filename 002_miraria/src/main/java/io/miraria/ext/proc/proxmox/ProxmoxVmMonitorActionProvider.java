/*
 * Registers a hub action that opens a terminal attached to the QEMU monitor of a Proxmox VM. The
 * provider supplies the label, icon and id, and builds an Action for the entry. The Action checks
 * the install's license and then launches a terminal titled Monitor. That terminal runs the
 * store's monitorCommand, which is qm monitor run with Proxmox elevation in the host session.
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

public final class ProxmoxVmMonitorActionProvider implements HubLeafProvider<ProxmoxVmStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxVmStore> store) {
        return Action.builder().ref(store).build();
    }

    @Override
    public boolean requiresValidStore() {
        return false;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxVmStore> store) {
        return AppI18n.observable("monitorVm");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxVmStore> store) {
        return new LabelGraphic.IconGraphic("mdi2c-calendar-text");
    }

    @Override
    public Class<ProxmoxVmStore> getApplicableClass() {
        return ProxmoxVmStore.class;
    }

    @Override
    public String getId() {
        return "monitorProxmoxVm";
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<ProxmoxVmStore> {

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            // The license check runs before the terminal launch, so an unlicensed install fails
            // with an exception and no terminal opens.
            store.getInstall().getStore().checkLicenseOrThrow();

            TerminalLaunch.builder()
                    .entry(ref.get())
                    .title("Monitor")
                    .command(store.monitorCommand())
                    .launch();
        }

        @Override
        protected void checkLicense() {
            ref.getStore().getInstall().getStore().checkLicenseRequirement();
        }
    }
}
