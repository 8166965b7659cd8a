/*
 * Registers the store type under the id "msys2" and supplies its hub UI. That UI covers a display
 * name taken from the host, a synthetic group parent under the host, an install-location dialog,
 * and a shell-state display. Scanning and sharing are both switched off.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.comp.Comp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class Msys2StoreProvider implements ShellStoreProvider {

    @Override
    public String displayName(DataStoreEntry entry) {
        var cat = (Msys2Store) entry.getStore();
        // The cast assumes the entry holds this store type; the name is the host entry's display
        // name with a fixed suffix.
        var hostName = DataStorage.get().getStoreEntryDisplayName(cat.getHost().get());
        return hostName + " (MSYS2)";
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreEntry getSyntheticParent(DataStoreEntry entry) {
        // A group store is built from the same host on each call and handed to
        // getOrCreateNewSyntheticEntry under the host entry with the name "Shell Environments", so
        // environments on one host share that parent.
        var instance = (Msys2Store) entry.getStore().asNeeded();
        var parent = ShellEnvironmentGroupStore.builder()
                .parent(instance.getHost())
                .build();
        return DataStorage.get().getOrCreateNewSyntheticEntry(instance.getHost().get(), "Shell Environments", parent);
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var instance = (Msys2Store) p.getValue();
        // The dialog edits a copy of the current location, starting from the stored value.
        var loc = new SimpleObjectProperty<>(instance.getLocation());
        return new OptionsBuilder()
                .name("installLocation")
                .description(AppI18n.observable("installLocationDescription", "MSYS2"))
                .addString(loc)
                .nonNull()
                .bind(
                        () -> {
                            // Each bound rebuild creates a new store with the original host and
                            // the edited location, so the dialog never changes the host.
                            return Msys2Store.builder()
                                    .host(instance.getHost())
                                    .location(loc.getValue())
                                    .build();
                        },
                        p)
                .buildDialog();
    }

    @Override
    public boolean isShareable(DataStoreEntry store) {
        return false;
    }

    @Override
    public String getId() {
        return "msys2";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(Msys2Store.class);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        return new SystemStateComp(SystemStateComp.State.shellState(w));
    }

    @Override
    public ObservableValue<String> informationString(StoreSection w) {
        // Passes false and null to the shared shell-environment information formatter.
        return StoreStateFormat.shellEnvironment(w, false, null);
    }
}
