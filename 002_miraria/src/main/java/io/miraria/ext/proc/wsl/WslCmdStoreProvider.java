/*
 * Registers WslHostStore as a group-type store, places it under its host in the display tree and
 * shows the WSL version recorded in its state as a success badge.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;

import java.util.List;

public final class WslCmdStoreProvider implements DataStoreProvider {

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry entry) {
        return ((WslHostStore) entry.getStore().asNeeded()).getHost();
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        var store = (WslHostStore) section.getEntry().getStore();
        var state = store.getState();
        // wslVersion is filled in when children are listed, and it may be null when the version
        // query gave no output.
        return StoreEntryInformation.of(StoreEntryBadge.ofSuccess(state.getWslVersion()));
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:wsl_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // New stores default to the local machine as their host.
        return new WslHostStore(DataStorage.get().local().ref());
    }

    @Override
    public String getId() {
        // This is the same id as the JsonTypeName on WslHostStore.
        return "wslCmd";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(WslHostStore.class);
    }
}
