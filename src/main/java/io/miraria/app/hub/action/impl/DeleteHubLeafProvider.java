/*
 * Offers a confirmed delete for any stored entry except the local machine. The nested Action
 * removes the entry through DataStorage, then asks the hub's view state, when one exists, to
 * redraw the entry list.
 */
package io.miraria.app.hub.action.impl;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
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
 * Removes a stored connection and its children from the storage, once confirmed. The local machine stays.
 */
public final class DeleteHubLeafProvider implements HubLeafProvider<DataStore> {

    @Override
    public String getId() {
        return "delete";
    }

    @Override
    public Class<?> getApplicableClass() {
        return DataStore.class;
    }

    @Override
    public boolean isApplicable(DataStoreEntryRef<DataStore> store) {
        // Compares the referenced entry with the local machine's entry. The class and null checks
        // come from appliesTo, since this override replaces the default check.
        return !store.get().equals(DataStorage.get().local());
    }

    @Override
    public StoreActionCategory getCategory() {
        return StoreActionCategory.CONFIGURATION;
    }

    @Override
    public boolean requiresValidStore() {
        // False, so the item is not limited to valid stores.
        return false;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DataStore> store) {
        return AppI18n.observable("delete");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DataStore> store) {
        return new LabelGraphic.IconGraphic("mdi2d-delete");
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<DataStore> {

        @Override
        public boolean forceConfirmation() {
            // Deletion always goes through the confirmation.
            return true;
        }

        @Override
        public void executeImpl() {
            DataStorage.get().deleteStoreEntry(ref.get());
            var state = StoreViewState.get();
            // Without a view state, only the storage changes.
            if (state != null) {
                state.triggerStoreListUpdate();
            }
        }
    }
}
