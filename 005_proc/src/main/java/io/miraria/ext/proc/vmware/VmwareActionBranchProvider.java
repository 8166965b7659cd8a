/*
 * Groups the lifecycle and IP actions for a VMware virtual machine entry under one major hub menu
 * branch, with a localized label and a package icon. The hub asks it for name, icon and children
 * per store reference, and getApplicableClass limits it to VmwareVmStore entries.
 */
package io.miraria.ext.proc.vmware;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.ext.base.store.StorePauseActionProvider;
import io.miraria.ext.base.store.StoreRestartActionProvider;
import io.miraria.ext.base.store.StoreStartActionProvider;
import io.miraria.ext.base.store.StoreStopActionProvider;
import io.miraria.ext.proc.vm.VmCopyIpActionProvider;

import java.util.List;

import javafx.beans.value.ObservableValue;

public class VmwareActionBranchProvider implements HubBranchProvider<VmwareVmStore> {

    @Override
    public boolean isMajor(DataStoreEntryRef<VmwareVmStore> store) {
        // Returns true whatever the store is, so every VMware machine gets this branch as a major
        // one.
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<VmwareVmStore> store) {
        return AppI18n.observable("vmActions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<VmwareVmStore> store) {
        return new LabelGraphic.IconGraphic("mdi2p-package-variant-closed");
    }

    @Override
    public Class<VmwareVmStore> getApplicableClass() {
        return VmwareVmStore.class;
    }

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<VmwareVmStore> store) {
        // A new immutable list of fresh providers is built on each call, listed as start, stop,
        // pause, restart, then copy IP.
        return List.of(
                new StoreStartActionProvider(),
                new StoreStopActionProvider(),
                new StorePauseActionProvider(),
                new StoreRestartActionProvider(),
                new VmCopyIpActionProvider());
    }
}
