/*
 * Connects ProxmoxInstallStore to the hub. It keeps a "Services" group under each install and
 * shows the entry with a toggle for non-running guests. It nests the install under its host and
 * builds badges from the stored version, the child counts and the license requirement.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.CountGroupStoreProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.service.FixedServiceGroupStore;

import java.util.List;

public class ProxmoxStoreProvider implements CountGroupStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.PROXMOX;
    }

    @Override
    public void onChildrenRefresh(DataStoreEntry ent) {
        // getOrCreateNewSyntheticEntry and addStoreEntryIfNotPresent keep repeated refreshes from
        // adding a second "Services" group. The group's own children are refreshed each time the
        // install's children are.
        var serviceGroup = DataStorage.get()
                .getOrCreateNewSyntheticEntry(
                        ent,
                        "Services",
                        FixedServiceGroupStore.builder().parent(ent.ref()).build());
        DataStorage.get().addStoreEntryIfNotPresent(serviceGroup);
        DataStorage.get().refreshChildren(serviceGroup);
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLarge) {
        // The toggle reads and writes showNonRunning in the install's State through toBuilder, the
        // same flag that enableShowAll sets; the casts assume the section holds a
        // ProxmoxInstallStore.
        var toggle = StoreToggleComp.childrenToggle(
                true,
                sec,
                ss -> ((ProxmoxInstallStore.State) ss.getState()).isShowNonRunning(),
                (ss, b) -> ss.setState(((ProxmoxInstallStore.State) ss.getState())
                        .toBuilder()
                        .showNonRunning(b)
                        .build()));

        return StoreEntryComp.create(sec, toggle, preferLarge);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry ent) {
        // The install is displayed below the host entry it runs on, not at top level.
        ProxmoxInstallStore store = ent.getStore().asNeeded();
        return store.getHost();
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection sec) {
        var stateInfo = CountGroupStoreProvider.super.buildInformation(sec);
        var store = (ProxmoxInstallStore) sec.getEntry().getStore();
        var state = store.getState();
        // licensed is null when no feature is required. The version badge shows whatever
        // listChildren last stored.
        var licensed = store.checkLicenseRequirement().orElse(null);
        return StoreEntryInformation.of(StoreEntryBadge.ofSuccess(state.getPveVersion()))
                .append(stateInfo)
                .append(StoreEntryInformation.of(StoreEntryBadge.ofLicense(licensed)));
    }

    @Override
    public String getCountTranslationKey() {
        return "Connection";
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // For example "<module name>:proxmox_icon.svg", built from the id below.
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
