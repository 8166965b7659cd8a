/*
 * Connects Cygwin stores to the app's store list. Entries are named after their host with a Cygwin
 * suffix and placed under a synthetic Shell Environments entry of the host. The scan action and
 * sharing are turned off, and the entry shows its shell state and environment information. The
 * dialog edits only the install location and rebuilds the store from it while keeping the original
 * host.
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

public final class CygwinStoreProvider implements ShellStoreProvider {

    @Override
    public String displayName(DataStoreEntry e) {
        // The cast assumes only CygwinStore entries reach this provider, as getStoreClasses
        // declares.
        var store = (CygwinStore) e.getStore();
        return DataStorage.get().getStoreEntryDisplayName(store.getHost().get()) + " (Cygwin)";
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreEntry getSyntheticParent(DataStoreEntry store) {
        CygwinStore s = store.getStore().asNeeded();
        // Builds a group store keyed by the host and asks storage for the synthetic entry that
        // holds it under the host entry.
        var parent = ShellEnvironmentGroupStore.builder().parent(s.getHost()).build();
        return DataStorage.get()
                .getOrCreateNewSyntheticEntry(s.getHost().get(), "Shell Environments", parent);
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var validator = new SimpleValidator();
        var shellStore = (CygwinStore) store.getValue();
        // The property starts from the current location; bind writes a newly built CygwinStore
        // into the shared store property, and nonNull makes the validator reject a null location.
        var location = new SimpleObjectProperty<>(shellStore.getLocation());
        var comp = new OptionsBuilder()
                .name("installLocation")
                .description(AppI18n.observable("installLocationDescription", "Cygwin"))
                .addString(location)
                .nonNull(validator)
                .bind(
                        () -> CygwinStore.builder()
                                .host(shellStore.getHost())
                                .location(location.getValue())
                                .build(),
                        store)
                .buildComp();
        return new GuiDialog(comp, validator);
    }

    @Override
    public boolean isShareable(DataStoreEntry store) {
        // Cygwin entries are never reported as shareable.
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
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        return new SystemStateComp(SystemStateComp.State.shellState(w));
    }

    @Override
    public ObservableValue<String> informationString(StoreSection wrapper) {
        return StoreStateFormat.shellEnvironment(wrapper, true);
    }
}
