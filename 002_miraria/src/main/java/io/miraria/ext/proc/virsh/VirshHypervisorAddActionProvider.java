/*
 * Adds a major hub action on a libvirt install entry that opens the store creation dialog with a
 * new hypervisor store already linked to that install. The install reference is the only value
 * filled in, and the completion callback does nothing.
 */
package io.miraria.ext.proc.virsh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.comp.StoreCreationDialog;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class VirshHypervisorAddActionProvider implements HubLeafProvider<VirshInstallStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<VirshInstallStore> store) {
        return VirshHypervisorAddAction.builder().ref(store).build();
    }

    @Override
    public boolean isMajor() {
        // Major actions get more prominent placement than ordinary leaf actions in the hub.
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<VirshInstallStore> store) {
        return AppI18n.observable("addHypervisor");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<VirshInstallStore> store) {
        return new LabelGraphic.IconGraphic("mdi2d-domain-plus");
    }

    @Override
    public Class<VirshInstallStore> getApplicableClass() {
        return VirshInstallStore.class;
    }

    @SuperBuilder
    @Jacksonized
    @JsonTypeName("addVirshHypervisor")
    public static class VirshHypervisorAddAction extends StoreAction<VirshInstallStore> {

        @Override
        public void executeImpl() {
            // The prefilled hypervisor store carries only the install reference; the user
            // completes the remaining fields in the dialog.
            StoreCreationDialog.showCreation(
                    null,
                    VirshHypervisorStore.builder().install(ref).build(),
                    null,
                    s -> {},
                    true);
        }
    }
}
