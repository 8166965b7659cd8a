/*
 * Groups the actions for a Proxmox VM under one major "vmActions" branch with a fixed package
 * icon. The branch holds eleven children: start, stop, pause and restart, the dashboard, serial
 * console and monitor entries, edit, SPICE and VNC access, and the generic VM actions.
 */
package io.miraria.ext.proc.proxmox;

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

public class ProxmoxVmBranchProvider implements HubBranchProvider<ProxmoxVmStore> {

    @Override
    public boolean isMajor() {
        // Marks this branch as a major entry in the menu.
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxVmStore> store) {
        return AppI18n.observable("vmActions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxVmStore> store) {
        return new LabelGraphic.IconGraphic("mdi2p-package-variant-closed");
    }

    @Override
    public Class<ProxmoxVmStore> getApplicableClass() {
        return ProxmoxVmStore.class;
    }

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<ProxmoxVmStore> store) {
        // A fresh list of new provider instances is built on each call; the list order is the
        // order the children are given.
        return List.of(
            new StoreStartActionProvider(),
            new StoreStopActionProvider(),
            new StorePauseActionProvider(),
            new StoreRestartActionProvider(),
                new ProxmoxVmDashboardProvider(),
                new ProxmoxVmSerialConsoleProvider(),
                new ProxmoxVmMonitorProvider(),
            new ProxmoxVmEditProvider(),
                new ProxmoxGuestSpiceActionProvider(),
                new ProxmoxVmVncActionProvider(),
                new VmActionProvider());
    }
}
