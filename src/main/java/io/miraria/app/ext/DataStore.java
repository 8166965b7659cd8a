/*
 * The base contract of every connection store: completeness and validation checks that pass by
 * default, its dependencies, and whether it may be cached in storage.
 */
package io.miraria.app.ext;

import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

public interface DataStore {

    default void checkComplete() throws Throwable {}

    /**
     * Any throwable from checkComplete, errors included, counts as incomplete, and the cause is
     * dropped.
     */
    default boolean isComplete() {
        try {
            checkComplete();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    default void validate() throws Exception {}

    default List<DataStoreEntryRef<?>> getDependencies() {
        return List.of();
    }

    default boolean canCacheToStorage() {
        // Cacheable only when storage exists and already holds an entry for this store.
        return DataStorage.get() != null
                && DataStorage.get().getStoreEntryIfPresent(this, true).isPresent();
    }

    @SuppressWarnings("unchecked")
    default <DS extends DataStore> DS asNeeded() {
        // An unchecked cast, so a wrong target type fails with ClassCastException at the caller,
        // not here.
        return (DS) this;
    }
}
