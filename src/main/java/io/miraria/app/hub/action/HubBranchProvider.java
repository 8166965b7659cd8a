package io.miraria.app.hub.action;

import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

/**
 * A submenu of a connection in the hub, holding the items it lists for the store.
 *
 * @param <T> the type of the store the submenu applies to
 */
public interface HubBranchProvider<T extends DataStore> extends HubMenuItemProvider<T> {

    List<? extends HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<T> store);
}
