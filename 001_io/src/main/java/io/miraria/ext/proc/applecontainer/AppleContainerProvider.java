/*
 * Registers the install store type under the id "appleContainerInstall" and describes how its
 * entries are grouped, shown and created. Install entries are displayed beneath their host entry,
 * carry a toggle bound to the state's showNonRunning flag, and show the detected CLI version as
 * their information line. defaultStore creates a fresh install pointing at the local machine
 * entry.
 */
package io.miraria.ext.proc.applecontainer;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class AppleContainerProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.APPLE_CONTAINERS;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // The entry's store is taken as an install store, so this provider must only receive
        // entries of that type; its host entry becomes the display parent.
        AppleContainerInstallStore typedStore = store.getStore().asNeeded();
        return typedStore.getHost().get();
    }

    @Override
    public String getId() {
        return "appleContainerInstall";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(AppleContainerInstallStore.class);
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection section, boolean preferLarge) {
        // The toggle reads showNonRunning from the current state and writes it back through
        // toBuilder, so the stored version is kept when the flag changes.
        return StoreEntryComp.create(
                section,
                StoreToggleComp.childrenToggle(
                        true,
                        section,
                        store -> store.getState().isShowNonRunning(),
                        (store, selected) -> store.setState(
                                store.getState().toBuilder().showNonRunning(selected).build())),
                preferLarge);
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // The text is derived from the persistent state: version "0.5.0" gives "Container service
        // v0.5.0", and a null version gives null.
        return BindingsHelper.map(section.getWrapper().getPersistentState(), o -> {
            var dockerState = (AppleContainerInstallStore.State) o;
            if (dockerState.getVersion() != null) {
                return "Container service v" + dockerState.getVersion();
            }
            return null;
        });
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        return new SystemStateComp(SystemStateComp.State.SUCCESS);
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:appleContainers_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // The host is the local machine entry from DataStorage, matching the case where the tool
        // runs on this computer.
        return new AppleContainerInstallStore(DataStorage.get().local().ref());
    }
}
