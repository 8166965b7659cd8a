/*
 * Registers a hub action that opens a Proxmox VM's serial console in a terminal. The Action
 * assembles a shell command that first prints a note about serial port setup and then runs qm
 * terminal for the VM. It binds that command to the Proxmox host's shell session with Proxmox
 * elevation and launches it in a terminal titled Serial.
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

public final class ProxmoxVmSerialConsoleActionProvider implements HubLeafProvider<ProxmoxVmStore> {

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
        return AppI18n.observable("serialConsole");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxVmStore> store) {
        return new LabelGraphic.IconGraphic("mdi2c-console");
    }

    @Override
    public Class<ProxmoxVmStore> getApplicableClass() {
        return ProxmoxVmStore.class;
    }

    @Override
    public String getId() {
        return "openProxmoxVmSerialConsole";
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<ProxmoxVmStore> {

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            // Each part is rendered against the host shell's dialect, so the echo syntax and the
            // joining operator suit whichever shell the host runs. For vmid 200 the final part is
            // qm terminal 200, placed after the notice.
            var builder = CommandBuilder.of()
                    .add(con -> {
                        return con.getShellDialect()
                                .getEchoCommand(
                                        "The serial console requires the serial port to be configured. For more information, see https://pve.proxmox.com/wiki/Serial_Terminal",
                                        false);
                    })
                    .add(pc -> pc.getShellDialect().getConcatenationOperator())
                    .add("qm", "terminal", store.getVmid() + "");

            // The session comes from the host of the install store, not from the VM, because qm
            // runs on the Proxmox node. Elevation applies to the whole built command, echo
            // included.
            var control = ((store.getInstall().getStore().getHost().getStore()))
                    .getOrStartSession()
                    .command(builder)
                    .elevated(ProxmoxHelper.proxmoxElevation());

            TerminalLaunch.builder()
                    .entry(ref.get())
                    .title("Serial")
                    .command(control)
                    .launch();
        }

        @Override
        protected void checkLicense() {
            ref.getStore().getInstall().getStore().checkLicenseRequirement();
        }
    }
}
