package io.miraria.ext.proc.nswitch;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.ext.CountGroupStoreProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;

import java.util.Comparator;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;

/**
 * Registers the switch group store type with the UI. It supplies the store id and class, shows a
 * fixed success state, places each group under its parent shell entry, and adds a 'showAllPorts'
 * toggle backed by the group's state. Child port sections are ordered by the index each port
 * received when the group listed them.
 */
public final class NswitchGroupProvider implements CountGroupStoreProvider, DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.NETWORK_SWITCH;
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper wrapper) {
        // No check is made; the state is always shown as success.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLarge) {
        // The toggle reads showAll from the group state and writes it back by rebuilding that
        // state with only showAll changed.
        return StoreEntryComp.create(
                sec,
                StoreToggleComp.childrenToggle(
                        "showAllPorts",
                        true,
                        sec,
                        e -> ((NswitchGroupStore.NswitchGroupState) e.getState()).isShowAll(),
                        (e, v) -> e.setState(
                                ((NswitchGroupStore.NswitchGroupState) e.getState()).toBuilder().showAll(v).build())),
                preferLarge);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        NswitchGroupStore store = entry.getStore().asNeeded();
        // The group appears under the shell store it was created from.
        return store.getParent().get();
    }

    @Override
    public String getId() {
        return "nswitchGroup";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(NswitchGroupStore.class);
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "switchPort_icon.svg";
    }

    @Override
    public Comparator<StoreSection> getComparator() {
        // Ports without an index sort first; comparingInt compares with Integer.compare, so
        // MIN_VALUE does not overflow.
        return Comparator.comparingInt(storeEntryWrapperSection -> {
            NswitchPortStore store = storeEntryWrapperSection.getWrapper().getEntry().getStore().asNeeded();
            return store.getIndex() != null ? store.getIndex() : Integer.MIN_VALUE;
        });
    }
}
