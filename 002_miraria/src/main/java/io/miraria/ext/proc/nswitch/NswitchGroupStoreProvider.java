/*
 * Supplies the hub presentation of switch groups: a port count with a license badge, a toggle
 * bound to the group's showAll flag, placement under the parent shell entry, and child ordering by
 * port index.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.CountGroupStoreProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;

import java.util.Comparator;
import java.util.List;

public final class NswitchGroupStoreProvider implements CountGroupStoreProvider, DataStoreProvider {

    @Override
    public StoreEntryInformation buildInformation(StoreSection sec) {
        return CountGroupStoreProvider.super.buildInformation(sec)
                .append(StoreEntryInformation.of(StoreEntryBadge.ofLicense(LicenseProvider.get().getFeature("cisco"))));
    }

    @Override
    public boolean excludeNonCountable() {
        return false;
    }

    @Override
    public String getCountTranslationKey() {
        return "Port";
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.NETWORK_SWITCH;
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection section, boolean preferLarge) {
        // The toggle reads showAll from the group's state and, when flipped, stores a rebuilt copy
        // holding the new value.
        var toggle = StoreToggleComp.childrenToggle(
                "showAllPorts",
                true,
                section,
                store -> ((NswitchGroupStore.State) store.getState()).isShowAll(),
                (store, show) -> {
                    store.setState(((NswitchGroupStore.State) store.getState()).toBuilder()
                            .showAll(show)
                            .build());
                });
        return StoreEntryComp.create(section, toggle, preferLarge);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        // The group is shown beneath the shell store it runs on.
        return ((NswitchGroupStore) store.getStore().asNeeded()).getParent();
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
        // Each child section is cast to a SwitchPortStore, so only port children may be sorted
        // here. A null index maps to Integer.MIN_VALUE and sorts first; for example, indexes null,
        // 2, 0 order as null, 0, 2.
        return Comparator.comparingInt(p -> {
            var psContainer = (SwitchPortStore) p.getEntry().getStore().asNeeded();
            return psContainer.getIndex() != null ? psContainer.getIndex() : Integer.MIN_VALUE;
        });
    }
}
