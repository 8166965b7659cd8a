package io.miraria.ext.base.store;

import io.miraria.app.ext.DataStore;

/**
 * Represents a data store that has a stop operation.
 */
public interface StoppableStore extends DataStore {

    void stop() throws Exception;
}
