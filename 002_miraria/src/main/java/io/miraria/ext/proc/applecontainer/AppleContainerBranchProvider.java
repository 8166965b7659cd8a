/*
 * Offers a major hub menu branch for Apple container stores, labelled by the "containerActions"
 * translation key with a closed-package icon. Its children are a start action followed by the
 * inspect action, and getChildren creates new provider instances on each call.
 */
package io.miraria.ext.proc.applecontainer;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.base.store.StoreStartActionProvider;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class AppleContainerBranchProvider implements HubBranchProvider<AppleContainerStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<AppleContainerStore> store) {
        return AppI18n.observable("containerActions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<AppleContainerStore> store) {
        return new LabelGraphic.IconGraphic("mdi2p-package-variant-closed");
    }

    @Override
    public Class<AppleContainerStore> getApplicableClass() {
        return AppleContainerStore.class;
    }

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<AppleContainerStore> store) {
        return List.of(
            new StoreStartActionProvider(),
            new AppleContainerInspectProvider());
    }
}
