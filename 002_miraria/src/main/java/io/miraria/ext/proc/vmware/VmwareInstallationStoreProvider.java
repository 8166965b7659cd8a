/*
 * Registers VmwareInstallationStore with the hub as a group that shows a count of its child
 * connections. Entry information shows a success badge with the installation name ahead of the
 * base group information. The entry component adds a children toggle bound to the state's
 * showNonRunning flag. Installations are displayed under their host connection, and their icon
 * comes from the product type.
 */
package io.miraria.ext.proc.vmware;

import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.CountGroupStoreProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

public final class VmwareInstallationStoreProvider implements CountGroupStoreProvider {

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(VmwareInstallationStore.class);
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        var store = (VmwareInstallationStore) section.getEntry().getStore();
        var state = store.getState();

        // The base group information is appended after the installation-name badge.
        var base = CountGroupStoreProvider.super.buildInformation(section);
        return StoreEntryInformation.of(StoreEntryBadge.ofSuccess(state.getInstallationName()))
                .append(base);
    }

    @Override
    public String getId() {
        return "vmwareInstallation";
    }

    @Override
    public String getCountTranslationKey() {
        return "Connection";
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.VMWARE;
    }

    /**
     * The toggle reads and writes showNonRunning. Writing rebuilds the state through toBuilder, so
     * the installation name and version are kept.
     */
    @Override
    public StoreEntryComp customEntryComp(StoreSection section, boolean preferLargeSize) {
        return StoreEntryComp.create(
                section,
                StoreToggleComp.childrenToggle(
                        true,
                        section,
                        s -> ((VmwareInstallationStore.VmwareInstallationState) s.getState()).isShowNonRunning(),
                        (s, v) -> s.setState(((VmwareInstallationStore.VmwareInstallationState) s.getState())
                                .toBuilder()
                                .showNonRunning(v)
                                .build())),
                preferLargeSize);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        // The host connection is the display parent, so the installation appears nested under it.
        VmwareInstallationStore instance = store.getStore().asNeeded();
        return instance.getHost();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // A null store has no icon and yields null.
        if (store == null) {
            return null;
        }

        VmwareInstallationStore d = store.asNeeded();
        return d.getInstallationType().getIconName();
    }
}
