/*
 * Provides a hub action on a libvirt domain entry that opens a terminal titled "Serial" attached
 * to that domain's console. The provider supplies the label key, icon, id and applicable store
 * class, and `createAction` wraps the entry ref in an `Action`. On execution, the `Action` checks
 * the "libvirt" licensed feature first. It then reaches the parent hypervisor's command view
 * through the domain's hypervisor ref. Finally it builds the console command from the domain name.
 */
package io.miraria.ext.proc.virsh;

import io.miraria.app.hub.action.AbstractAction;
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
    public AbstractAction createAction(DataStoreEntryRef<VirshDomainStore> store) {
        return Action.builder().ref(store).build();
    }

    @Override
    public boolean requiresValidStore() {
        return false;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<VirshDomainStore> store) {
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

    @Override
    public String getId() {
        return "openVirshDomainSerialConsole";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<VirshDomainStore> {

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            // The license check precedes `commandView`, so an unsupported feature throws before
            // the host session is obtained.
            LicenseProvider.get().getFeature("libvirt").throwIfUnsupported();
            // The command uses the parent hypervisor's URI and host session, so the console
            // connects through the same connection that listed this domain.
            var command = store.getHypervisor().getStore().commandView();
            TerminalLaunch.builder()
                    .entry(ref.get())
                    .title("Serial")
                    .command(command.openConsole(store.getName()))
                    .launch();
        }

        @Override
        public LicensedFeature getLicensedFeature() {
            return LicenseProvider.get().getFeature("libvirt");
        }
    }
}
