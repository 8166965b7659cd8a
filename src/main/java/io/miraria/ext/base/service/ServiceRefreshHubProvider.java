/*
 * Hub action for stores that create fixed services, offered only where the store allows manual
 * refresh. Its action asks the store for the current services and finds or creates a synthetic
 * Services group under the store entry. It then adds the services not yet stored to that group and
 * deletes the former group children that were not produced again. Finally it asks the store view,
 * if one exists, to update its list.
 */
package io.miraria.ext.base.service;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Lists the services that a store publishes anew (for example the ports of a container) and keeps them in its
 * "Services" group.
 */
public final class ServiceRefreshHubProvider implements HubLeafProvider<FixedServiceCreatorStore> {

    @Override
    public String getId() {
        return "refreshServices";
    }

    @Override
    public Class<?> getApplicableClass() {
        return FixedServiceCreatorStore.class;
    }

    @Override
    public boolean isApplicable(DataStoreEntryRef<FixedServiceCreatorStore> store) {
        return HubLeafProvider.super.isApplicable(store) && store.getStore().allowManualServicesRefresh();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<FixedServiceCreatorStore> store) {
        return AppI18n.observable("refreshServices");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<FixedServiceCreatorStore> store) {
        return new LabelGraphic.IconGraphic("mdi2w-web");
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<FixedServiceCreatorStore> {

        @Override
        public void executeImpl() throws Exception {
            var storage = DataStorage.get();
            var services = ref.getStore().createFixedServices();
            var group = storage.getOrCreateNewSyntheticEntry(
                    ref.get(), "Services", FixedServiceGroupStore.builder().parent(ref).build());
            // Starts as all current children of the group. Each service already stored is taken
            // out of it, so what remains at the end is stale and gets deleted.
            var old = storage.getStoreChildren(group);
            for (var service : services) {
                // Existing entries are matched by their store value. A match keeps its current
                // entry, parent and category, and the newly created reference is not added.
                var existing = storage.getStoreEntryIfPresent(service.getStore(), false);
                if (existing.isPresent()) {
                    old.remove(existing.get());
                    continue;
                }
                // New entries are placed under the group and in the group's category before they
                // are added to storage.
                service.get().setParentUuid(group.getUuid());
                service.get().setCategoryUuid(group.getCategoryUuid());
                storage.addStoreEntryIfNotPresent(service.get());
            }
            old.forEach(storage::deleteStoreEntry);
            // The list update is skipped when there is no store view state.
            if (StoreViewState.get() != null) {
                StoreViewState.get().triggerStoreListUpdate();
            }
        }
    }
}
