package io.miraria.app.storage;

import io.miraria.app.ext.DataStore;

import java.util.Optional;

public abstract class DataStorage {

    private static DataStorage INSTANCE;

    public static DataStorage get() {
        return INSTANCE;
    }

    public abstract Optional<DataStoreEntry> getStoreEntryIfPresent(DataStore store, boolean identityOnly);

    public abstract Optional<DataStoreEntry> getStoreEntryInProgressIfPresent(DataStore store);

    public abstract DataStoreCategoryConfig getEffectiveCategoryConfig(DataStoreEntry entry);

    public abstract DataStoreEntry local();
}
