package io.miraria.ext.base.store;

import io.miraria.app.ext.DataStore;

/**
 * Represents a data store that has a start operation.
 */
public interface StartableStore extends DataStore {

    void start() throws Exception;
}
