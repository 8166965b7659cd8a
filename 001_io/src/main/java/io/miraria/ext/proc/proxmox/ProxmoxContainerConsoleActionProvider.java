/*
 * Opens an interactive terminal attached to a Proxmox container's console by running "pct console"
 * on the Proxmox host. The provider builds an Action holding the entry reference. The Action
 * resolves the container store, then its install store, then that install's host store, and runs
 * the command in an elevated session there. The Action also checks the install's license
 * requirement before it runs.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class ProxmoxContainerConsoleActionProvider implements HubLeafProvider<ProxmoxContainerStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxContainerStore> store) {
        return Action.builder().ref(store).build();
    }

    /**
     * Returning false lets the console be opened without first requiring a valid store.
     */
    @Override
    public boolean requiresValidStore() {
        return false;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxContainerStore> store) {
        return AppI18n.observable("openContainerConsole");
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
        return "openProxmoxContainerConsole";
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<ProxmoxContainerStore> {

        @Override
        public void executeImpl() throws Exception {
            ProxmoxContainerStore containerStore = ref.getStore();
            // The VMID is turned into a string by concatenation, so vmid 105 gives the command
            // "pct console 105".
            var cmd = CommandBuilder.of().add("pct", "console", "" + containerStore.getVmid());
            // The command runs on the Proxmox host's own session, not inside the container.
            // Elevation comes from ProxmoxHelper.proxmoxElevation(), so every console action
            // shares the same elevation rule.
            var c = containerStore.getInstall().getStore()
                            .getHost()
                            .getStore()
                            .getOrStartSession()
                            .command(cmd)
                            .elevated(ProxmoxHelper.proxmoxElevation());
            // The terminal is tied to the container's entry. Every console window gets the fixed
            // title "Console", with no VMID in it.
            TerminalLaunch.builder()
                    .entry(ref.get())
                    .title("Console")
                    .command(c)
                    .launch();
        }

        /**
         * The license check goes through the owning install store, not the container, so all
         * guests of one install share the same requirement.
         */
        @Override
        protected void checkLicense() {
            var inst = ref.getStore().getInstall().getStore();
            inst.checkLicenseRequirement();
        }
    }
}
