/*
 * Offers a menu action that opens a terminal attached to a Proxmox VM's serial console. The
 * provider builds a ProxmoxVmSerialConsoleAction for the chosen VM ref. When run, the action goes
 * from the VM to the hypervisor store that owns it, and from there to that hypervisor's host
 * shell. It runs qm terminal there, with Proxmox elevation, inside a newly launched terminal.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ShellStore;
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

    /**
     * The action stays available even when the VM store is not currently valid.
     */
    @Override
    public boolean requiresValidStore() {
        return false;
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxVmStore> store) {
        return ProxmoxVmSerialConsoleAction.builder().ref(store).build();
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

    /**
     * Fixed identifier for this action, independent of its translated display name.
     */
    @Override
    public String getId() {
        return "openProxmoxVmSerialConsole";
    }

    @SuperBuilder
    @Jacksonized
    public static class ProxmoxVmSerialConsoleAction extends StoreAction<ProxmoxVmStore> {
        @Override
        protected void checkLicense() {
            var install = ref.getStore().getInstall();
            ((ProxmoxHypervisorStore) install.getStore()).checkLicenseRequirement();
        }

        @Override
        public void executeImpl() throws Exception {
            var vm = ref.getStore();
            // The echo and concatenation parts are lambdas, so they are produced by the dialect of
            // the shell that actually runs the command; for VM id 101 the command prints the
            // notice and then runs qm terminal 101.
            var launchCmd = CommandBuilder.of()
                    .add(sc -> sc.getShellDialect()
                            .getEchoCommand(
                                    "The serial console requires the serial port to be configured. For more information, see https://pve.proxmox.com/wiki/Serial_Terminal",
                                    false))
                    .add(sc -> sc.getShellDialect().getConcatenationOperator())
                    .add("qm", "terminal", vm.getVmid() + "");
            // Assumes the VM's install store is a ProxmoxHypervisorStore; any other store type
            // fails the cast before a command is started.
            var cc = ((ShellStore) ((ProxmoxHypervisorStore)
                                                    vm.getInstall().getStore())
                                            .getHost()
                                            .getStore())
                    .getOrStartSession()
                    .command(launchCmd)
                    .elevated(ProxmoxCommands.proxmoxElevation());

            // The terminal is tied to the VM's entry and titled Serial, while the command itself
            // runs on the hypervisor's host.
            TerminalLaunch.builder()
                    .entry(ref.get())
                    .title("Serial")
                    .command(cc)
                    .launch();
        }
    }
}
