/*
 * Groups the actions for a Hetzner Cloud server entry under one major branch menu, labeled with
 * the translated "actions" text and a closed-package icon. The branch applies only to
 * HcloudServerStore entries. Its children are the VM actions, the metrics terminal, and the
 * generic start, stop and restart store actions.
 */
package io.miraria.ext.proc.hcloud;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.base.store.StoreRestartActionProvider;
import io.miraria.ext.base.store.StoreStartActionProvider;
import io.miraria.ext.base.store.StoreStopActionProvider;
import io.miraria.ext.proc.vm.VmActionProvider;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class HcloudBranchProvider implements HubBranchProvider<HcloudServerStore> {
    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<HcloudServerStore> store) {
        return AppI18n.observable("actions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<HcloudServerStore> store) {
        return new LabelGraphic.IconGraphic("mdi2p-package-variant-closed");
    }

    @Override
    public Class<HcloudServerStore> getApplicableClass() {
        return HcloudServerStore.class;
    }

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<HcloudServerStore> store) {
        // Each call creates new provider instances, and the children appear in the order they are
        // listed here.
        return List.of(
                new VmActionProvider(),
                new HcloudMetricsProvider(),
                new StoreStartActionProvider(),
                new StoreStopActionProvider(),
                new StoreRestartActionProvider());
    }
}
