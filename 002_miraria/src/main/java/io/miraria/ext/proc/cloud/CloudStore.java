/*
 * Describes a cloud store with a fixed hierarchy that exposes a reference to its shell host.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.ShellStore;

public interface CloudStore extends FixedHierarchyStore {

    DataStoreEntryRef<ShellStore> getHost();
}
