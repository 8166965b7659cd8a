/*
 * A named shell store kept under a cloud host parent, carrying state of the cloud host state type.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.storage.DataStoreEntryRef;

public interface CloudChildStore<T extends CloudHostStore, S extends CloudHostStoreState>
        extends FixedChildStore,
                NameableStore,
                ShellStore,
                StatefulDataStore<S> {

    DataStoreEntryRef<T> getParent();

    @Override
    @SuppressWarnings("unchecked")
    default Class<S> getStateClass() {
        // Returns the base state class whatever S is; the unchecked cast only satisfies the
        // compiler.
        return (Class<S>) CloudHostStoreState.class;
    }
}
