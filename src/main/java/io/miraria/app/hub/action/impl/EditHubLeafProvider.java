/*
 * Offers an edit item for every stored entry, grouped with the configuration items; its Action
 * opens the store dialog in edit mode for the referenced entry.
 */
package io.miraria.app.hub.action.impl;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.action.StoreActionCategory;
import io.miraria.app.hub.comp.StoreCreationDialog;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Opens the dialog of a stored connection, in which its name and its provider's options are changed.
 */
public final class EditHubLeafProvider implements HubLeafProvider<DataStore> {

    @Override
    public String getId() {
        return "edit";
    }

    @Override
    public Class<?> getApplicableClass() {
        // DataStore matches every store, so the class check passes for any entry.
        return DataStore.class;
    }

    @Override
    public StoreActionCategory getCategory() {
        return StoreActionCategory.CONFIGURATION;
    }

    @Override
    public boolean requiresValidStore() {
        // False, so the item is offered without the valid-store requirement.
        return false;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<DataStore> store) {
        return AppI18n.observable("edit");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<DataStore> store) {
        return new LabelGraphic.IconGraphic("mdi2p-pencil");
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<DataStore> {

        @Override
        public void executeImpl() {
            // Only the dialog is opened here; nothing is stored by this method.
            StoreCreationDialog.showEdit(ref.get());
        }
    }
}
