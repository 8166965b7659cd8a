package io.miraria.app.ext;

import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

public interface FixedHierarchyStore extends DataStore {

    default boolean removeLeftovers() {
        return true;
    }

    List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception;
}
