package io.miraria.ext.proc.proxmox;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

import javafx.beans.value.ObservableValue;

/**
 * Groups the five child action providers below into one major branch labelled by the "vmActions"
 * key. It is offered only for ProxmoxVmStore entries.
 */
public class ProxmoxVmActionsProvider implements HubBranchProvider<ProxmoxVmStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxVmStore> entry) {
        return AppI18n.observable("vmActions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxVmStore> entry) {
        return new LabelGraphic.IconGraphic("mdi2p-package-variant-closed");
    }

    @Override
    public Class<ProxmoxVmStore> getApplicableClass() {
        return ProxmoxVmStore.class;
    }

    /**
     * Each call builds a fresh list of new provider instances, in the order listed.
     */
    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<ProxmoxVmStore> store) {
        return List.of(
                new ProxmoxVmSerialConsoleActionProvider(),
                new ProxmoxVmMonitorActionProvider(),
                new ProxmoxVmEditActionProvider(),
                new ProxmoxGuestSpiceActionProvider(),
                new ProxmoxVmVncActionProvider());
    }
}
