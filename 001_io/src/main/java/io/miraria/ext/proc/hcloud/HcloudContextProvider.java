/*
 * Registers the provider for Hcloud context stores and defines how a context entry is shown. The
 * entry gets a children toggle that reads and writes the showNonRunning flag kept in the context
 * store's State. Its status indicator is fixed at success, and it is classed as a group. In the
 * display tree each context sits under the install entry it references.
 */
package io.miraria.ext.proc.hcloud;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.ext.CountGroupStoreProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;

public final class HcloudContextProvider implements CountGroupStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.HCLOUD;
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection section, boolean preferLarge) {
        // The toggle's getter and setter both cast the store state to HcloudContextStore.State.
        // The setter copies that state through toBuilder and changes only showNonRunning, so any
        // other state fields are kept.
        return StoreEntryComp.create(
                section,
                StoreToggleComp.childrenToggle(
                        true,
                        section,
                        store -> ((HcloudContextStore.State) store.getState()).isShowNonRunning(),
                        (store, newValue) -> store.setState(((HcloudContextStore.State) store.getState())
                                .toBuilder()
                                .showNonRunning(newValue)
                                .build())),
                preferLarge);
    }

    @Override
    public BaseRegionBuilder<?,?> stateDisplay(StoreEntryWrapper w) {
        // The status is a constant SUCCESS; no check is run to produce it.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public String getId() {
        return "hcloudContext";
    }


    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(HcloudContextStore.class);
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:hetzner_icon.svg";
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // Expects the entry to hold an HcloudContextStore. It returns the install entry that the
        // context references, which nests contexts under their install.
        HcloudContextStore st = store.getStore().asNeeded();
        return st.getInstall().get();
    }
}
