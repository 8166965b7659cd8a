/*
 * A store that belongs to a parent entry; it counts as complete only when the parent exists and is
 * complete itself.
 */
package io.miraria.app.ext;

import io.miraria.app.storage.DataStoreEntryRef;

public interface GroupStore<T extends DataStore> extends DataStore {

    DataStoreEntryRef<T> getParent();

    @Override
    default void checkComplete() throws Throwable {
        var parent = getParent();
        if (parent == null) {
            throw new ValidationException("Parent is missing");
        }
        parent.checkComplete();
    }
}
