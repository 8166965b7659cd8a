/*
 * Makes validate abstract again, so every such store must implement it.
 */
package io.miraria.app.store;

import io.miraria.app.ext.DataStore;

public interface ValidatableStore extends DataStore {

    @Override
    void validate() throws Exception;
}
