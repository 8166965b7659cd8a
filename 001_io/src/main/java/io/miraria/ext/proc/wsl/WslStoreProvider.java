/*
 * Provider that registers WslCmdStore under the id wslCmd, creates it on the local host by
 * default, shows it as a group nested under its host entry, and renders its persisted WSL version
 * as information text.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class WslStoreProvider implements DataStoreProvider {

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        // The indicator always maps to SUCCESS, whatever the persisted state holds.
        return new SystemStateComp(BindingsHelper.map(w.getPersistentState(), s -> SystemStateComp.State.SUCCESS));
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        return BindingsHelper.map(sec.getWrapper().getPersistentState(), s -> {
            // The cast requires the entry's persisted state to be a WslCmdStore.State; a null
            // version from queryVersion reaches the binding as null.
            var st = (WslCmdStore.State) s;
            return st.getWslVersion();
        });
    }

    @Override
    public String getId() {
        // Same string as the JsonTypeName on WslCmdStore.
        return "wslCmd";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(WslCmdStore.class);
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:wsl_icon.svg";
    }

    @Override
    public io.miraria.app.ext.DataStore defaultStore(DataStoreCategory cat) {
        return WslCmdStore.builder().host(DataStorage.get().local().ref()).build();
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var s = store.getStore().<WslCmdStore>asNeeded();
        // The display parent is the host entry itself rather than a category.
        return s.getHost().get();
    }
}
