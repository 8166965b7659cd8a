/*
 * Lets a store look up its own entry in the storage.
 */
package io.miraria.app.ext;

import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

import java.util.Optional;

public interface SelfReferentialStore extends DataStore {

    private Optional<DataStoreEntry> findSelfEntry() {
        var storage = DataStorage.get();
        if (storage == null) {
            return Optional.empty();
        }

        // Looks among finished entries first, then among those still being created, so a store
        // under construction can find itself.
        return storage.getStoreEntryIfPresent(this, true).or(() -> storage.getStoreEntryInProgressIfPresent(this));
    }

    default boolean hasSelfEntry() {
        return findSelfEntry().isPresent();
    }

    default DataStoreEntry getSelfEntry() {
        // With no match, the store is wrapped in a new entry named Invalid instead of failing.
        return findSelfEntry().orElseGet(() -> DataStoreEntry.createNew("Invalid", this));
    }
}
