package io.miraria.ext.proc;

import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.function.Predicate;

/**
 * Picks the connection a new store starts with, such as the gateway of a new SSH connection.
 */
public final class DataStoreChooser {

    private DataStoreChooser() {}

    public static <T extends DataStore> DataStoreEntryRef<T> chooseDefault(DataStoreCategory category, Predicate<DataStore> filter) {
        var storage = DataStorage.get();
        if (storage == null) {
            return null;
        }

        var local = storage.local();
        return filter.test(local.getStore()) ? local.ref() : null;
    }
}
