/*
 * Adds a major "actions" submenu to the hub entries of HcloudServerStore. It is labelled with the
 * localized "actions" key and shown with a package icon, and its only child is the metrics leaf
 * action.
 */
package io.miraria.ext.proc.hcloud;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class HcloudActionsBranchProvider implements HubBranchProvider<HcloudServerStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public Class<HcloudServerStore> getApplicableClass() {
        return HcloudServerStore.class;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<HcloudServerStore> ref) {
        return AppI18n.observable("actions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<HcloudServerStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2p-package-variant-closed");
    }

    /**
     * A fresh list is built on each call, and each provider added here becomes one more item in
     * the submenu.
     */
    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<HcloudServerStore> ref) {
        return List.of(new HcloudMetricsActionProvider());
    }
}
