/*
 * Provides a major hub action on a libvirt hypervisor entry that opens a terminal running the
 * command built by that hypervisor's command view. The provider supplies the label key, icon, id
 * and applicable store class. `createAction` only wraps the entry ref in an `Action`. On
 * execution, the `Action` checks the "libvirt" licensed feature first. Only then does it resolve
 * the command view, which gets or starts the host session, and launch the terminal titled from the
 * entry.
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

public final class VirshInteractiveTerminalActionProvider implements HubLeafProvider<VirshHypervisorStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<VirshHypervisorStore> store) {
        return AppI18n.observable("interactiveTerminal");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<VirshHypervisorStore> store) {
        return new LabelGraphic.IconGraphic("mdi2c-console");
    }

    @Override
    public Class<VirshHypervisorStore> getApplicableClass() {
        return VirshHypervisorStore.class;
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<VirshHypervisorStore> store) {
        return Action.builder().ref(store).build();
    }

    @Override
    public boolean requiresValidStore() {
        return false;
    }

    @Override
    public String getId() {
        // This id differs from the serial console provider's id, although both use the same icon.
        return "openVirshInteractiveTerminal";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<VirshHypervisorStore> {

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            // The license check comes before `commandView`, so an unsupported feature throws
            // before any host session is started.
            LicenseProvider.get().getFeature("libvirt").throwIfUnsupported();
            var command = store.commandView();
            // No title is set here, unlike the serial console action; the terminal is bound to the
            // hypervisor entry itself.
            TerminalLaunch.builder()
                    .entry(ref.get())
                    .command(command.newCommand())
                    .launch();
        }

        @Override
        public LicensedFeature getLicensedFeature() {
            // This reports the same "libvirt" feature that `executeImpl` enforces.
            return LicenseProvider.get().getFeature("libvirt");
        }
    }
}
