/*
 * Defines a major hub menu branch, labelled with the localized "actions" text and a package icon,
 * that applies only to HcloudServerStore entries and groups five child actions: copying the IP,
 * metrics, and start, stop and restart.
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
import io.miraria.ext.proc.cloud.CloudHostCopyIpActionProvider;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class HcloudActionBranch implements HubBranchProvider<HcloudServerStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<HcloudServerStore> environment) {
        return AppI18n.observable("actions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<HcloudServerStore> environment) {
        return new LabelGraphic.IconGraphic("mdi2p-package-variant-closed");
    }

    @Override
    public Class<HcloudServerStore> getApplicableClass() {
        return HcloudServerStore.class;
    }

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<HcloudServerStore> store) {
        // A new list of new providers is built on every call and the store argument is never read,
        // so every server gets the same five items, shown in this order.
        return List.of(
                new CloudHostCopyIpActionProvider(),
                new HcloudMetricsActionProvider(),
                new StoreStartActionProvider(),
                new StoreStopActionProvider(),
                new StoreRestartActionProvider()
        );
    }
}
