/*
 * Marks a fixed child store that runs shells and keeps cloud host state, linked back to its parent
 * cloud store.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;

public interface CloudChildStore<T extends CloudStore, S extends CloudHostStoreState> extends FixedChildStore, ShellStore, StatefulDataStore<S> {
    DataStoreEntryRef<T> getParent();

    @Override
    default Class<S> getStateClass() {
        // The cast is unchecked: the class returned is CloudHostStoreState whatever S is.
        return (Class<S>) CloudHostStoreState.class;
    }
}
