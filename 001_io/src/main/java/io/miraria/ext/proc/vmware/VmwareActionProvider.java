/*
 * Supplies a major hub menu branch for VMware machine entries, labelled through the vmActions
 * translation key and shown with a closed-package icon. Its children are the shared start, stop,
 * pause and restart store actions followed by the generic VM actions, so VMware machines reuse
 * those providers rather than defining their own.
 */
package io.miraria.ext.proc.vmware;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.base.store.StorePauseActionProvider;
import io.miraria.ext.base.store.StoreRestartActionProvider;
import io.miraria.ext.base.store.StoreStartActionProvider;
import io.miraria.ext.base.store.StoreStopActionProvider;
import io.miraria.ext.proc.vm.VmActionProvider;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class VmwareActionProvider implements HubBranchProvider<VmwareMachineStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<VmwareMachineStore> store) {
        return AppI18n.observable("vmActions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<VmwareMachineStore> store) {
        return new LabelGraphic.IconGraphic("mdi2p-package-variant-closed");
    }

    @Override
    public Class<VmwareMachineStore> getApplicableClass() {
        return VmwareMachineStore.class;
    }

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<VmwareMachineStore> store) {
        // Builds new provider instances on every call, and the store argument is not read, so
        // every VMware machine gets the same five children.
        return List.of(
                new StoreStartActionProvider(),
                new StoreStopActionProvider(),
                new StorePauseActionProvider(),
                new StoreRestartActionProvider(),
                new VmActionProvider());
    }
}
