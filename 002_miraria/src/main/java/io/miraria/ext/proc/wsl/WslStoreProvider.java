/*
 * Registers WslInstanceStore under the id wsl and supplies its search terms, display parent, icon
 * and edit dialog. The dialog changes only the identity; host and distribution are copied from the
 * store being edited.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GuiDialog;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public final class WslStoreProvider implements ShellStoreProvider {

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var fs = (WslInstanceStore) store.asNeeded();
        // The distribution name is the only search term.
        return List.of(fs.getDistribution());
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry e) {
        // Shown beneath the WslHostStore entry it references.
        return ((WslInstanceStore) e.getStore().asNeeded()).getHost();
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        // The property must already hold a WslInstanceStore, or the cast fails.
        var initial = (WslInstanceStore) store.getValue();
        var identity = new SimpleObjectProperty<>(initial.getIdentity());
        // Each rebuild of the bound store copies host and distribution from the initial value and
        // takes the current identity choice.
        var dialog = new OptionsBuilder()
                .sub(IdentityChoiceBuilder.container(identity, model.getSyncable()), identity)
                .bind(
                        () -> WslInstanceStore.builder()
                                .host(initial.getHost())
                                .distribution(initial.getDistribution())
                                .identity(identity.get())
                                .build(),
                        store)
                .buildDialog();

        return dialog;
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:wsl_icon.svg";
    }

    @Override
    public String getId() {
        return "wsl";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(WslInstanceStore.class);
    }
}
