/*
 * Adds a major hub action on hypervisor entries that opens an interactive virsh terminal. The
 * provider only builds an Action holding the entry reference. Executing that action checks the
 * libvirt license feature, takes the terminal command from the hypervisor store's command view,
 * and launches it in a terminal tied to that entry.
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

public final class VirshInteractiveTerminalActionProvider implements HubLeafProvider<VirshHypervisorStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<VirshHypervisorStore> store) {
        // The name is looked up through the localized "interactiveTerminal" key.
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
    public AbstractAction createAction(DataStoreEntryRef<VirshHypervisorStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public boolean requiresValidStore() {
        // Returning false lets the action be offered even when the hypervisor store does not
        // validate.
        return false;
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<VirshHypervisorStore> {
        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            // The license check runs before any command is built, so an unsupported feature throws
            // and no terminal opens.
            LicenseProvider.get().getFeature("libvirt").throwIfUnsupported();
            var cv = ((VirshHypervisorStore) store).commandView();
            TerminalLaunch.builder()
                    .entry(ref.get())
                    .command(cv.getTerminalCommand())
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
        return "openVirshInteractiveTerminal";
    }
}
