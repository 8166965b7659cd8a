/*
 * Registers Git for Windows as a kind of shell environment store. Each GitForWindowsStore entry is
 * placed under a synthetic "Shell Environments" parent entry on its host. It is named after that
 * host and edited through one install-location field. Scanning is hidden in the UI and entries are
 * never offered for sharing.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.comp.Comp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.util.SimpleValidator;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class GitForWindowsStoreProvider implements ShellStoreProvider {

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public String getId() {
        return "gitForWindows";
    }

    @Override
    public DataStoreEntry getSyntheticParent(DataStoreEntry store) {
        // asNeeded() returns the store typed for this cast, so an entry holding any other store
        // type fails here with a ClassCastException.
        var parentStore = ((GitForWindowsStore) store.getStore().asNeeded());
        // The group store is built from the host reference alone, so every environment store on
        // one host requests the same kind of parent.
        var envStore = ShellEnvironmentGroupStore.builder().parent(parentStore.getHost()).build();
        return DataStorage.get()
                .getOrCreateNewSyntheticEntry(
                        parentStore.getHost().get(), "Shell Environments", envStore);
    }

    @Override
    public String displayName(DataStoreEntry entry) {
        var store = (GitForWindowsStore) entry.getStore();
        var parent = DataStorage.get().getStoreEntryDisplayName(store.getHost().get());
        // The name derives from the host rather than the install path: a host displayed as
        // "desktop" gives "desktop (GitForWindows)".
        return parent + " (GitForWindows)";
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // The flag passed here is true, while the MSYS2 provider passes false for the same
        // formatter.
        return StoreStateFormat.shellEnvironment(section, true);
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(GitForWindowsStore.class);
    }

    @Override
    public boolean isShareable(DataStoreEntry store) {
        return false;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var validator = new SimpleValidator();
        // The dialog starts from the store currently held in p, and only its location is copied
        // into an editable property.
        var existing = (GitForWindowsStore) p.getValue();
        var location = new SimpleObjectProperty<>(existing.getLocation());
        var options = new OptionsBuilder()
                .name("installLocation")
                .description(AppI18n.observable("installLocationDescription", "Git For Windows"))
                .addString(location)
                .nonNull(validator)
                .bind(
                        () -> {
                            return GitForWindowsStore.builder()
                                    .host(existing.getHost())
                                    .location(location.getValue())
                                    .build();
                        },
                        p)
                .buildComp();
        return new GuiDialog(options, validator);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper wrapper) {
        // The status indicator comes from the entry's shell state rather than from anything stored
        // in GitForWindowsStore.
        return new SystemStateComp(SystemStateComp.State.shellState(wrapper));
    }

}
