package io.miraria.app.hub.action;

import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.Arrays;

/**
 * Provides an action shown for each connection of an applicable store type in the hub.
 *
 * @param <T> the type of the store the action applies to
 */
public interface HubLeafProvider<T extends DataStore> extends HubMenuItemProvider<T> {

    /**
     * The action for the store, built by the builder of the provider's nested class Action, or else
     * of its one nested store action class.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    default AbstractAction createAction(DataStoreEntryRef<T> store) {
        try {
            Class<?> action;
            try {
                action = Class.forName(getClass().getName() + "$Action");
            } catch (ClassNotFoundException e) {
                action = Arrays.stream(getClass().getDeclaredClasses())
                        .filter(StoreAction.class::isAssignableFrom)
                        .findFirst()
                        .orElseThrow(() -> e);
            }
            var builder = (StoreAction.StoreActionBuilder) action.getMethod("builder").invoke(null);
            return (AbstractAction) builder.ref(store).build();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No action for " + getId(), e);
        }
    }
}
