/*
 * Store with an action to run at initialization, which may throw.
 */
package io.miraria.app.store;

import io.miraria.app.ext.DataStore;

public interface StartOnInitStore extends DataStore {

    void startOnInit() throws Exception;
}
