/*
 * Supplies the hub behaviour for entries backed by ProxmoxStore. Refreshing an entry turns the
 * store's fixed services into child entries. The row gets a toggle over the showNonRunning flag in
 * ProxmoxStore.State. That state also feeds the information line with a license feature and the
 * PVE version, and the entry is shown under its store's host entry.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.comp.Comp;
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

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class ProxmoxDataStoreProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.PROXMOX;
    }

    @Override
    public void onChildrenRefresh(DataStoreEntry parent) throws Exception {
        // The parent entry must hold a ProxmoxStore; asNeeded hands the store back typed as one.
        ProxmoxStore parentStore = parent.getStore().asNeeded();
        var services = parentStore.createFixedServices();
        services.forEach(dataStoreEntryRef -> {
            // Each fixed service is registered as a child of the refreshed entry, using the
            // service entry's own name and store.
            var childEntry = DataStorage.get()
                    .addStoreIfNotPresent(
                            parent,
                            dataStoreEntryRef.get().getName(),
                            dataStoreEntryRef.get().getStore());
            var p = DataStorage.get().getDefaultDisplayParent(childEntry);
            // When the child has a default display parent, that parent gets Integer.MIN_VALUE, the
            // lowest possible order index; without one nothing is reordered.
            if (p.isPresent()) {
                p.get().setOrderIndex(Integer.MIN_VALUE);
            }
        });
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferTable) {
        return StoreEntryComp.create(
                sec,
                StoreToggleComp.childrenToggle(
                        null,
                        true,
                        sec,
                        c -> {
                            // The cast assumes the toggled entry's state is a ProxmoxStore.State;
                            // the toggle shows its showNonRunning flag.
                            var state = (ProxmoxStore.State) c.getState();
                            return state.isShowNonRunning();
                        },
                        (c, b) -> {
                            var s = c.getState();
                            // The state is copied through toBuilder, so only showNonRunning
                            // changes and every other field keeps its value before setState stores
                            // the copy.
                            var state = ((ProxmoxStore.State) s).toBuilder()
                                    .showNonRunning(b)
                                    .build();
                            c.setState(state);
                        }),
                preferTable);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // Always reports SUCCESS, whatever the wrapper holds.
        return new SystemStateComp(new SimpleObjectProperty<SystemStateComp.State>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        ProxmoxStore s = store.getStore().asNeeded();
        // The display parent is the entry behind the store's host reference, resolved with get().
        return s.getHost().get();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // The text is mapped from the persistent state, so it follows that state as it changes. An
        // enterprise state picks the proxmoxEnterprise feature and any other state the proxmox
        // feature; StoreStateFormat formats that single feature together with the PVE version.
        return BindingsHelper.map(sec.getWrapper().getPersistentState(), v -> {
            var s = (ProxmoxStore.State) v;
            var feature = s.isEnterprise()
                    ? LicenseProvider.get().getFeature("proxmoxEnterprise")
                    : LicenseProvider.get().getFeature("proxmox");
            return new StoreStateFormat(List.of(feature), s.getPveVersion()).format();
        });
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // For a module name m this gives m:proxmox_icon.svg; the DataStore argument plays no part.
        return getModuleName() + ":" + getId() + "_icon.svg";
    }

    @Override
    public String getId() {
        return "proxmox";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(ProxmoxStore.class);
    }
}
