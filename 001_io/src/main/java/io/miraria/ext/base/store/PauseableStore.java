package io.miraria.ext.base.store;

import io.miraria.app.ext.DataStore;

/**
 * Represents a data store that has a pause operation.
 */
public interface PauseableStore extends DataStore {

    void pause() throws Exception;
}
