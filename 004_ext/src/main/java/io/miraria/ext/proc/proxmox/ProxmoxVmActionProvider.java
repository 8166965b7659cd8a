/*
 * Groups the actions for a Proxmox VM entry under one major menu branch. The branch applies only
 * to ProxmoxVmStore entries and takes its label from the vmActions translation key. Each call to
 * getChildren returns a new immutable list of child providers, which mixes generic store lifecycle
 * actions, Proxmox-specific actions and an IP copy action.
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
import io.miraria.ext.proc.vm.VmCopyIpActionProvider;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class ProxmoxVmActionProvider implements HubBranchProvider<ProxmoxVmStore> {

    @Override
    public boolean isMajor() {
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
        // Children appear in this order: start, stop, pause and restart first, then the
        // Proxmox-specific actions, with IP copying last.
        return List.of(
                new StoreStartActionProvider(),
                new StoreStopActionProvider(),
                new StorePauseActionProvider(),
                new StoreRestartActionProvider(),
                new ProxmoxVmMainActionProvider(),
                new ProxmoxVmSerialConsoleActionProvider(),
                new ProxmoxVmMoreActionProvider(),
                new ProxmoxVmExtraActionProvider(),
                new ProxmoxVmOtherActionProvider(),
                new VmCopyIpActionProvider());
    }
}
