package io.miraria.ext.base.store;

import io.miraria.app.ext.DataStore;

/**
 * A store whose tool keeps its configuration in a file that can lie in the data directory's synced folder, for example
 * a cloud CLI's configuration with its tokens.
 */
public interface SyncConfigStore extends DataStore {}
