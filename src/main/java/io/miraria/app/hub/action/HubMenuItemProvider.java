package io.miraria.app.hub.action;

import io.miraria.app.ext.DataStore;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

/**
 * An item of a connection's menu in the hub: an action ({@link HubLeafProvider}) or a submenu ({@link
 * HubBranchProvider}).
 *
 * @param <T> the type of the store the item applies to
 */
public interface HubMenuItemProvider<T extends DataStore> extends ActionProvider {

    Class<?> getApplicableClass();

    ObservableValue<String> getName(DataStoreEntryRef<T> store);

    LabelGraphic getIcon(DataStoreEntryRef<T> store);

    default boolean isMajor() {
        return false;
    }

    default boolean isMajor(DataStoreEntryRef<T> store) {
        return isMajor();
    }

    default StoreActionCategory getCategory() {
        return StoreActionCategory.CUSTOM;
    }

    default boolean requiresValidStore() {
        return true;
    }

    default boolean isApplicable(DataStoreEntryRef<T> store) {
        return store != null && getApplicableClass().isInstance(store.getStore());
    }

    /**
     * Whether the item is shown for the store: a store of the applicable class that the provider accepts.
     */
    default boolean appliesTo(DataStoreEntryRef<T> store) {
        return store != null && getApplicableClass().isInstance(store.getStore()) && isApplicable(store);
    }
}
