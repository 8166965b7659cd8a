/*
 * Registers WslCmdStore under the id wslCmd, matching its JSON type name, as a group entry shown
 * beneath its host with the WSL version as its information line. New stores default to the local
 * machine as host.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.comp.Comp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.BindingsHelper;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class WslCmdStoreProvider implements DataStoreProvider {

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // Every persistent state maps to SUCCESS, so the indicator never shows a failure.
        var state = BindingsHelper.map(w.getPersistentState(), o -> SystemStateComp.State.SUCCESS);
        return new SystemStateComp(state);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // The entry is shown under the system the WSL commands run on.
        var parent = store.getStore().<WslCmdStore>asNeeded();
        return parent.getHost().get();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // Casts the state to WslCmdStore.State; the text is whatever queryVersion last returned,
        // possibly null.
        return BindingsHelper.map(
                section.getWrapper().getPersistentState(), s -> ((WslCmdStore.State) s).getWslVersion());
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:wsl_icon.svg";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(WslCmdStore.class);
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        return WslCmdStore.builder()
                .host(DataStorage.get().local().ref())
                .build();
    }

    @Override
    public String getId() {
        return "wslCmd";
    }
}
