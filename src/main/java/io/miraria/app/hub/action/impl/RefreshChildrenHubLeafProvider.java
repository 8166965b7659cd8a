/*
 * Offers a refresh item for stores with a fixed hierarchy that allow a manual refresh. Its Action
 * has DataStorage list and update the entry's children, then redraws the hub's entry list when a
 * view state exists.
 */
package io.miraria.app.hub.action.impl;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.action.StoreActionCategory;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Lists the children of a store with a fixed hierarchy anew and updates their entries.
 */
public final class RefreshChildrenHubLeafProvider implements HubLeafProvider<FixedHierarchyStore> {

    @Override
    public String getId() {
        return "refreshChildren";
    }

    @Override
    public Class<?> getApplicableClass() {
        return FixedHierarchyStore.class;
    }

    @Override
    public boolean isApplicable(DataStoreEntryRef<FixedHierarchyStore> store) {
        // The default class and null check runs first, so canManuallyRefresh is called only on a
        // FixedHierarchyStore.
        return HubLeafProvider.super.isApplicable(store) && store.getStore().canManuallyRefresh();
    }

    @Override
    public StoreActionCategory getCategory() {
        // Grouped with the configuration items, as edit and delete are.
        return StoreActionCategory.CONFIGURATION;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<FixedHierarchyStore> store) {
        return AppI18n.observable("refresh");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<FixedHierarchyStore> store) {
        return new LabelGraphic.IconGraphic("mdi2r-refresh");
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<FixedHierarchyStore> {

        @Override
        public void executeImpl() throws Exception {
            // Failures propagate to executeSync, which reports them, and the redraw is then
            // skipped.
            DataStorage.get().refreshChildrenOrThrow(ref.get());
            var state = StoreViewState.get();
            if (state != null) {
                state.triggerStoreListUpdate();
            }
        }
    }
}
