/*
 * A fixed-hierarchy store whose getHost yields the shell host it runs on.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.FixedHierarchyStore;

public interface CloudHostStore extends FixedHierarchyStore {
    DataStoreEntryRef<ShellStore> getHost();
}
