package io.miraria.app.ext;

import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public interface InternalCacheDataStore extends DataStore {

    default DataStoreEntry getSelfEntry() {
        return DataStorage.get()
                .getStoreEntryIfPresent(this, true)
                .or(() -> DataStorage.get().getStoreEntryInProgressIfPresent(this))
                .orElseThrow(() -> new IllegalStateException("Store is not part of the storage"));
    }

    default <T> T getCache(String key, Class<T> type, T defaultValue) {
        return getSelfEntry().getCache(key, type, defaultValue);
    }

    default void setCache(String key, Object value) {
        getSelfEntry().setCache(key, value);
    }
}
