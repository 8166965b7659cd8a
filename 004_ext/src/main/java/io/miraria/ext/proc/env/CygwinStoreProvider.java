/*
 * Registers the Cygwin environment under the id "cygwin". It names each entry after its host and
 * files entries under a synthetic "Shell Environments" entry of the host. Its editing dialog can
 * change only the install location. Scanning and sharing are switched off, and the state display
 * and information text come from the generic shell-environment helpers.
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

public final class CygwinStoreProvider implements ShellStoreProvider {

    @Override
    public String displayName(DataStoreEntry object) {
        var store = object.<CygwinStore>getStore();
        // Appends a suffix to the host entry's display name; a host shown as "Local" becomes
        // "Local (Cygwin)".
        return DataStorage.get().getStoreEntryDisplayName(store.getHost().get()) + " (Cygwin)";
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreEntry getSyntheticParent(DataStoreEntry entry) {
        CygwinStore store = entry.getStore().asNeeded();
        // The synthetic parent is requested under the host with the name "Shell Environments", the
        // same name the Git for Windows provider uses.
        var parentInfo = SyntheticEntryInfo.builder().parent(store.getHost()).build();
        return DataStorage.get()
                .getOrCreateNewSyntheticEntry(store.getHost().get(), "Shell Environments", parentInfo);
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // The cast assumes the dialog is only opened for Cygwin stores; any other store type
        // throws ClassCastException here.
        CygwinStore initial = (CygwinStore) store.getValue();
        var location = new SimpleObjectProperty<>(initial.getLocation());

        return new OptionsBuilder()
                .name("installLocation")
                .description(AppI18n.observable("installLocationDescription", "Cygwin"))
                .addString(location)
                .nonNull()
                .bind(
                        () -> {
                            // Each bound update builds a new store from the original host and the
                            // current text, so this dialog can never change the host.
                            return CygwinStore.builder()
                                    .host(initial.getHost())
                                    .location(location.getValue())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public boolean isShareable(DataStoreEntry entry) {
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
    public Comp<?> stateDisplay(StoreEntryWrapper wrapper) {
        var s = SystemStateComp.State.shellState(wrapper);
        return new SystemStateComp(s);
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return StoreStateFormat.shellEnvironment(section, true, null);
    }
}
