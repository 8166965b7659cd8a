package io.miraria.app.hub.action;

import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStoreEntryRef;

/**
 * Provides an action shown for each connection of an applicable store type in the hub.
 *
 * @param <T> the type of the store the action applies to
 */
public interface HubLeafProvider<T extends DataStore> extends HubMenuItemProvider<T> {

    /**
     * The action for the store, built by the builder of the provider's nested class Action.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    default AbstractAction createAction(DataStoreEntryRef<T> store) {
        try {
            var action = Class.forName(getClass().getName() + "$Action");
            var builder = (StoreAction.StoreActionBuilder) action.getMethod("builder").invoke(null);
            return (AbstractAction) builder.ref(store).build();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No action for " + getId(), e);
        }
    }
}
