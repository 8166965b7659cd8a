/*
 * Adds a hub action that opens a VM's serial terminal from the host. It builds a single shell line
 * that first prints a notice that the serial port must be configured and then runs qm terminal for
 * the VM id. The line is launched elevated in a terminal titled Serial.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.action.AbstractAction;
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

public final class ProxmoxVmSerialConsoleProvider implements HubLeafProvider<ProxmoxVmStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxVmStore> ref) {
        return SerialConsoleAction.builder().ref(ref).build();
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

    @SuperBuilder
    @Jacksonized
    public static class SerialConsoleAction extends StoreAction<ProxmoxVmStore> {

        @Override
        public void executeImpl() throws Exception {
            var s = ref.getStore();
            // The echo text and the concatenation operator both come from the host shell's
            // dialect, so the combined line is valid in whichever shell runs it.
            var cmd = CommandBuilder.of()
                    .add(control -> control.getShellDialect()
                            .getEchoCommand(
                                    "The serial console requires the serial port to be configured. For more information, see https://pve.proxmox.com/wiki/Serial_Terminal",
                                    false))
                    .add(control -> control.getShellDialect().getConcatenationOperator())
                    .add("qm", "terminal", s.getVmid() + "");
            // The command runs on the hypervisor host's session, which is started if none is open.
            // Its elevation comes from the same helper that the other qm calls in this package
            // use.
            var sc = s.getInstall().getStore().getHost().getStore().getOrStartSession();
            var c = sc.command(cmd).elevated(ProxmoxCli.elevation());
            TerminalLaunch.builder()
                    .entry(ref.get())
                    .title("Serial")
                    .command(c)
                    .launch();
        }

        @Override
        protected void checkLicense() {
            ref.getStore().getInstall().getStore().checkLicenseRequirement();
        }
    }
}
