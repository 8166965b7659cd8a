/*
 * Registers CygwinStore with the store UI under the id "cygwin". Entries are named after their
 * host plus " (Cygwin)" and grouped under a synthetic "Shell Environments" entry of the host. The
 * provider shows the shell state and environment information, and its dialog edits only the
 * install location. Scanning from these entries and syncing are turned off.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class CygwinStoreProvider implements ShellStoreProvider {

    @Override
    public String displayName(DataStoreEntry store) {
        // The cast relies on this provider only being asked about CygwinStore entries, the sole
        // class listed in getStoreClasses.
        var parent = (CygwinStore) store.getStore();
        // For example, a host displayed as "laptop" yields "laptop (Cygwin)".
        return DataStorage.get().getStoreEntryDisplayName(parent.getHost().get()) + " (Cygwin)";
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreEntry getSyntheticParent(DataStoreEntry entry) {
        var store = entry.getStore().<CygwinStore>asNeeded();
        // The group store takes the Cygwin host as its parent, and the synthetic entry is
        // requested under that host's entry with the name "Shell Environments".
        var providerStore = ShellEnvironmentGroupStore.builder()
                .parent(store.getHost())
                .build();
        return DataStorage.get()
                .getOrCreateNewSyntheticEntry(store.getHost().get(), "Shell Environments", providerStore);
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var cast = (CygwinStore) store.getValue();

        // Holds the edited location, while the host stays the one of the store being edited.
        var locationProp = new SimpleObjectProperty<>(cast.getLocation());
        return new OptionsBuilder()
                .name("installLocation")
                .description(AppI18n.observable("installLocationDescription", "Cygwin"))
                .addString(locationProp)
                .nonNull()
                .bind(
                        () -> CygwinStore.builder()
                                .host(cast.getHost())
                                .location(locationProp.getValue())
                                .build(),
                        store)
                .buildDialog();
    }

    @Override
    public boolean isSyncable(DataStoreEntry store) {
        return false;
    }

    @Override
    public String getId() {
        return "cygwin";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(CygwinStore.class);
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        return new SystemStateComp(SystemStateComp.State.shellState(w));
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        return EnvironmentState.displayString(sec, true, null);
    }
}
