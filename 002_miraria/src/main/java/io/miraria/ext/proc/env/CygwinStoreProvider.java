/*
 * Connects the Cygwin store to the UI and to storage. The entry's name is the host's display name
 * plus " (Cygwin)", and it sits under a synthetic "Shell Environments" container below the host.
 * It is edited through a single install-location field that rebuilds the store and keeps the host.
 * shouldShowScan returns false. The information badges come from the persisted
 * ShellEnvironmentState.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.section.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStore;
import io.miraria.app.util.GuiDialog;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public final class CygwinStoreProvider implements ShellStoreProvider {

    @Override
    public String displayName(DataStoreEntry store) {
        // For example, a host shown as "desktop" gives "desktop (Cygwin)".
        var tc = store.<CygwinStore>getStore();
        var host = DataStorage.get().getStoreEntryDisplayName(tc.getHost().get());
        return host + " (Cygwin)";
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreEntryRef<?> getSyntheticParent(DataStoreEntry store) {
        // asNeeded gives the entry's store as a CygwinStore. Without a host, null is returned and
        // no container is used.
        CygwinStore usbStore = store.getStore().asNeeded();
        if (usbStore.getHost() == null) {
            return null;
        }

        // The group store points at the host. getOrCreateNewSyntheticEntry reuses a matching entry
        // under the host or creates one named "Shell Environments", which gives a shared parent
        // for this host's environments.
        var syntheticContainer = ShellEnvironmentGroupStore.builder()
                .parent(usbStore.getHost())
                .build();
        var syntheticContainerEntry = DataStorage.get()
                .getOrCreateNewSyntheticEntry(
                        usbStore.getHost().get(), "Shell Environments", syntheticContainer);
        return syntheticContainerEntry.ref();
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        // The dialog edits a property that starts at the current location. nonNull marks the field
        // as required, and bind writes the rebuilt store back into the store property.
        CygwinStore current = (CygwinStore) store.getValue();
        var l = new SimpleObjectProperty<>(current.getLocation());
        return new OptionsBuilder()
                .name("installLocation")
                .description(AppI18n.observable("installLocationDescription", "Cygwin"))
                .addString(l)
                .nonNull()
                .bind(
                        () -> {
                            // Each rebuild creates a new store. The host is taken from the store
                            // that was current when the dialog opened, so only the location can
                            // change.
                            return CygwinStore.builder()
                                    .host(current.getHost())
                                    .location(l.getValue())
                                    .build();
                        },
                        store)
                .buildDialog();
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
    public StoreEntryInformation buildInformation(StoreSection section) {
        // The OS badge comes from the state's OS type and name. The success badge shows the
        // shellName that the shell function records after init.
        var state = (ShellEnvironmentState) section.getWrapper().getPersistentState().getValue();
        var shellName = state.getShellName();
        return StoreEntryInformation.of(
                StoreEntryBadge.ofSystemName(state.getOsType(), state.getOsName()),
                StoreEntryBadge.ofSuccess(shellName));
    }
}
