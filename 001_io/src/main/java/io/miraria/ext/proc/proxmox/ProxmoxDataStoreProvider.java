/*
 * Describes the Proxmox install store type to the application: its id, store class, icon, help
 * link and its use as a group. Each refresh of an entry's children makes sure a synthetic
 * "Services" group sits under it, ahead of other children, and then refreshes that group. The UI
 * hooks read the store's `ProxmoxInstallStore.State`. A children toggle flips its `showNonRunning`
 * flag, and the information line combines the licensed feature with the stored PVE version. The
 * entry is shown under its host, and its state badge is fixed at success.
 */
package io.miraria.ext.proc.proxmox;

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
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.service.FixedServiceGroupStore;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public class ProxmoxDataStoreProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.PROXMOX;
    }

    @Override
    public void onChildrenRefresh(DataStoreEntry entry) {
        var store = (ProxmoxInstallStore) entry.getStore().asNeeded();
        // Gets the synthetic child named "Services" under this entry, passing a
        // `FixedServiceGroupStore` whose parent is this entry for use if the child has to be
        // created.
        var group = DataStorage.get().getOrCreateNewSyntheticEntry(entry, "Services", FixedServiceGroupStore.builder()
                .parent(entry.ref())
                .build());
        // Adds the group to storage unless it is already present, so refreshing again does not
        // register it twice.
        DataStorage.get().addStoreEntryIfNotPresent(group);
        // The smallest possible order index pins the group ahead of any sibling that has a larger
        // index.
        group.setOrderIndex(Integer.MIN_VALUE);
        // Refreshes the group's own children as well, so its service entries are rebuilt together
        // with the parent's.
        DataStorage.get().refreshChildren(group);
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLarge) {
        return StoreEntryComp.create(
                sec,
                StoreToggleComp.childrenToggle(
                        true,
                        sec,
                        sg -> {
                            // The toggle reads the `showNonRunning` flag kept in the store's
                            // state.
                            return ((ProxmoxInstallStore.State) sg.getState()).isShowNonRunning();
                        },
                        (sg, v) -> {
                            // State is immutable, so the toggle writes a copy that changes only
                            // `showNonRunning` and keeps the version and enterprise flag.
                            sg.setState(((ProxmoxInstallStore.State) sg.getState())
                                    .toBuilder()
                                    .showNonRunning(v)
                                    .build());
                        }),
                preferLarge);
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        // The badge ignores the wrapper and always shows success.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var s = (ProxmoxInstallStore) store.getStore().asNeeded();
        // Places the entry under its host's entry in the display.
        return s.getHost().get();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // The string is mapped from the persistent state, so it is recomputed whenever that state
        // changes.
        return BindingsHelper.map(section.getWrapper().getPersistentState(), s -> {
            var state = (ProxmoxInstallStore.State) s;
            // An enterprise install reports the "proxmoxEnterprise" feature and any other install
            // reports "proxmox".
            var feature = state.isEnterprise()
                    ? LicenseProvider.get().getFeature("proxmoxEnterprise")
                    : LicenseProvider.get().getFeature("proxmox");
                    return new StoreStateFormat(List.of(feature), state.getPveVersion())
                    .format();
        });
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // With id "proxmox" this resolves to the module name followed by ":proxmox_icon.svg".
        return getModuleName() + ":" + getId() + "_icon.svg";
    }

    @Override
    public String getId() {
        return "proxmox";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(ProxmoxInstallStore.class);
    }
}
