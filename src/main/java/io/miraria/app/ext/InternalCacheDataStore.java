/*
 * Reads and writes cache values on the store's own storage entry, and requires that entry to
 * exist.
 */
package io.miraria.app.ext;

import io.miraria.app.storage.DataStoreEntry;

public interface InternalCacheDataStore extends SelfReferentialStore {

    @Override
    default DataStoreEntry getSelfEntry() {
        // Unlike the inherited version, which would make a placeholder entry, this throws, so
        // cache data never goes to a throwaway entry.
        if (!hasSelfEntry()) {
            throw new IllegalStateException("Store is not part of the storage");
        }
        return SelfReferentialStore.super.getSelfEntry();
    }

    default <T> T getCache(String key, Class<T> type, T defaultValue) {
        return getSelfEntry().getCache(key, type, defaultValue);
    }

    default void setCache(String key, Object value) {
        getSelfEntry().setCache(key, value);
    }
}
