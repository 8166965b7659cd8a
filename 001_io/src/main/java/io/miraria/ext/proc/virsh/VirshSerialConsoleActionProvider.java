/*
 * Adds a hub action on libvirt domain entries that opens the domain's serial console in a
 * terminal. The provider builds an Action holding the domain reference. On execution, the action
 * checks the libvirt license and resolves the domain's hypervisor store. It then asks that store's
 * command view for a serial console command for the domain name and launches it in a terminal
 * titled "Serial" on the domain entry.
 */
package io.miraria.ext.proc.virsh;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class VirshSerialConsoleActionProvider implements HubLeafProvider<VirshDomainStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<VirshDomainStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public boolean requiresValidStore() {
        // Returning false lets the action be offered even when the domain store does not validate.
        return false;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<VirshDomainStore> store) {
        // The name is looked up through the localized "serialConsole" key.
        return AppI18n.observable("serialConsole");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<VirshDomainStore> store) {
        return new LabelGraphic.IconGraphic("mdi2c-console");
    }

    @Override
    public Class<VirshDomainStore> getApplicableClass() {
        return VirshDomainStore.class;
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<VirshDomainStore> {

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            // An unsupported libvirt feature throws here, before the hypervisor is resolved, so no
            // terminal opens.
            LicenseProvider.get().getFeature("libvirt").throwIfUnsupported();
            // The console command is built by the parent hypervisor's command view from the domain
            // name, not by the domain store itself.
            var cv = store.getHypervisor().getStore().commandView();
            TerminalLaunch.builder()
                    .entry(ref.get())
                    .title("Serial")
                    .command(cv.getSerialConsoleCommand(store.getName()))
                    .launch();
        }

        @Override
        public LicensedFeature getLicensedFeature() {
            // Reports the same libvirt feature that executeImpl enforces.
            return LicenseProvider.get().getFeature("libvirt");
        }
    }

    @Override
    public String getId() {
        return "openVirshDomainSerialConsole";
    }
}
