/*
 * Makes getDependencies abstract again, so every implementation must supply its own list.
 */
package io.miraria.app.store;

import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

public interface DependentDataStore extends DataStore {

    @Override
    List<DataStoreEntryRef<?>> getDependencies();
}
