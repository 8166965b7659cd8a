package io.miraria.app.hub.comp;

import io.miraria.app.storage.DataStoreEntry;

import lombok.Getter;

/**
 * A stored entry as the hub shows it.
 */
@Getter
public final class StoreEntryWrapper {

    private final DataStoreEntry entry;

    public StoreEntryWrapper(DataStoreEntry entry) {
        this.entry = entry;
    }
}
