/*
 * A store with initialize and finalize hooks that do nothing by default.
 */
package io.miraria.app.ext;

public interface ExpandedLifecycleStore extends DataStore {

    default void initializeStore() throws Exception {}

    default void finalizeStore() throws Exception {}
}
