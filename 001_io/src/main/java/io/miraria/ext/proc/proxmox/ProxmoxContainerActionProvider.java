/*
 * Groups the container actions for a Proxmox container entry under one major hub branch, labeled
 * with the localized "containerActions" text. The branch applies only to ProxmoxContainerStore
 * entries. getChildren returns an immutable list, built fresh on each call, that holds one new
 * instance each of the power, dashboard, terminal, console, edit, SPICE and IP-copy providers.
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

public final class ProxmoxContainerActionProvider implements HubBranchProvider<ProxmoxContainerStore> {

    /**
     * Returning true marks this branch as major, unlike an ordinary submenu.
     */
    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxContainerStore> store) {
        return AppI18n.observable("containerActions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxContainerStore> store) {
        return new LabelGraphic.IconGraphic("mdi2p-package-variant-closed");
    }

    @Override
    public Class<ProxmoxContainerStore> getApplicableClass() {
        return ProxmoxContainerStore.class;
    }

    /**
     * The store argument is not consulted, so every container gets the same ten children in the
     * same order. Whether an individual child is shown is left to that child, for example the SSH
     * check in the LXC terminal provider.
     */
    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<ProxmoxContainerStore> store) {
        return List.of(
                new StoreStartActionProvider(),
                new StoreStopActionProvider(),
                new StoreRestartActionProvider(),
                new StorePauseActionProvider(),
                new ProxmoxContainerDashboardActionProvider(),
                new ProxmoxContainerLxcTerminalActionProvider(),
                new ProxmoxContainerConsoleActionProvider(),
                new ProxmoxContainerEditActionProvider(),
                new ProxmoxGuestSpiceActionProvider(),
                new VmCopyIpActionProvider()
        );
    }
}
