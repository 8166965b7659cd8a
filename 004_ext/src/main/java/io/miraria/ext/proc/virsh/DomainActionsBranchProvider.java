/*
 * Groups the actions for a virsh domain entry under one hub branch marked as major, with a
 * translated name and an icon. The branch has no behaviour of its own beyond naming and listing
 * its children.
 */
package io.miraria.ext.proc.virsh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.base.store.StorePauseActionProvider;
import io.miraria.ext.base.store.StoreRestartActionProvider;
import io.miraria.ext.base.store.StoreStartActionProvider;
import io.miraria.ext.base.store.StoreStopActionProvider;
import io.miraria.ext.proc.vm.VmCopyIpActionProvider;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class DomainActionsBranchProvider implements HubBranchProvider<VirshDomainStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<VirshDomainStore> ref) {
        return AppI18n.observable("vmActions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<VirshDomainStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2p-package-variant-closed");
    }

    @Override
    public Class<VirshDomainStore> getApplicableClass() {
        return VirshDomainStore.class;
    }

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<VirshDomainStore> parent) {
        // A new list of eight fresh provider instances is built on each call, in this fixed order:
        // start, stop, restart and pause, then domain XML editing, serial console and VNC, then
        // copying the IP.
        return List.of(
                new StoreStartActionProvider(),
                new StoreStopActionProvider(),
                new StoreRestartActionProvider(),
                new StorePauseActionProvider(),
                new VirshDomainEditActionProvider(),
                new VirshSerialConsoleActionProvider(),
                new VirshDomainVncActionProvider(),
                new VmCopyIpActionProvider());
    }
}
