/*
 * A cloud host parent that has a fixed set of children and a shell host.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.DataStoreEntryRef;

public interface CloudHostStore extends FixedHierarchyStore {

    DataStoreEntryRef<ShellStore> getHost();
}
