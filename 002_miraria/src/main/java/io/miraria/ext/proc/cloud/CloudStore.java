package io.miraria.ext.proc.cloud;

import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.FixedHierarchyStore;
import io.miraria.app.store.ShellStore;

public interface CloudStore extends FixedHierarchyStore {

    DataStoreEntryRef<ShellStore> getHost();
}
