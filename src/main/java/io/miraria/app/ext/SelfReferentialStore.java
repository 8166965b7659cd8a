package io.miraria.app.ext;

import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public interface SelfReferentialStore extends DataStore {

    default DataStoreEntry getSelfEntry() {
        var storage = DataStorage.get();
        return storage.getStoreEntryIfPresent(this, true)
                .or(() -> storage.getStoreEntryInProgressIfPresent(this))
                .orElseGet(() -> DataStoreEntry.createNew("Invalid", this));
    }
}
