/*
 * A data store that lists its own child stores. By default it allows removing leftovers and manual
 * refresh, and enableShowAll does nothing.
 */
package io.miraria.app.ext;

import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

public interface FixedHierarchyStore extends DataStore {

    default boolean removeLeftovers() {
        return true;
    }

    default boolean canManuallyRefresh() {
        return true;
    }

    default void enableShowAll() {}

    List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception;
}
