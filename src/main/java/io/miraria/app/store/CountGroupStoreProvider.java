package io.miraria.app.store;

import io.miraria.app.ext.DataStoreProvider;

/**
 * The provider of a group store that is shown with the number of its children, for example "3 hosts".
 */
public interface CountGroupStoreProvider extends DataStoreProvider {

    default boolean excludeNonCountable() {
        return false;
    }
}
