/*
 * Wraps a stored entry so the hub can read its store and persistent state as observable values.
 * Each getter returns a new wrapper holding the value at call time, so observers do not see later
 * changes to the entry.
 */
package io.miraria.app.hub.comp;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.storage.DataStoreEntry;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;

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

    public ObservableValue<DataStore> getStore() {
        return new ReadOnlyObjectWrapper<>(entry.getStore());
    }

    public ObservableValue<DataStoreState> getPersistentState() {
        // When the entry has no persistent state but its store is stateful, the store's own state
        // is used.
        var state = entry.getStorePersistentState();
        return new ReadOnlyObjectWrapper<>(
                state == null && entry.getStore() instanceof StatefulDataStore<?> s ? s.getState() : state);
    }
}
