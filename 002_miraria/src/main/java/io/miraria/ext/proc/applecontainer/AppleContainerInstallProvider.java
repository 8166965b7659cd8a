/*
 * Supplies the hub behaviour for the group entry that stands for the container service on one
 * host: help link, icon, id, registered store class and a default store bound to the local
 * machine. The group's children are individual containers. A toggle stored in the install state
 * decides whether stopped children are listed, and AppleContainerStoreProvider.shouldShow reads
 * that flag. The information line puts a version badge in front of the default count information,
 * and the group is displayed under the host that its store references.
 */
package io.miraria.ext.proc.applecontainer;

import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.CountGroupStoreProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

public final class AppleContainerInstallProvider implements CountGroupStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.APPLE_CONTAINERS;
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection section, boolean preferLarge) {
        // Toggle for showing non-running containers
        return StoreEntryComp.create(
                section,
                StoreToggleComp.childrenToggle(
                        true,
                        section,
                        e -> ((AppleContainerInstallStore.AppleContainerInstallState) e.getState()).isShowNonRunning(),
                        (e, b) -> e.setState(((AppleContainerInstallStore.AppleContainerInstallState) e.getState())
                                .toBuilder()
                                .showNonRunning(b)
                                .build())),
                preferLarge);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry entry) {
        // asNeeded casts the entry's store to the install store, so the group appears beneath
        // whatever host entry its host reference points to.
        AppleContainerInstallStore store = entry.getStore().asNeeded();
        return store.getHost();
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        // The default count information is computed first and appended after the badge, so the
        // version badge comes first in the line.
        var defaultInfo = CountGroupStoreProvider.super.buildInformation(section);
        var state = (AppleContainerInstallStore.AppleContainerInstallState) section
                .getWrapper()
                .getPersistentState()
                .getValue();
        // The version is read from the persisted state. When it is null, the badge gets null text
        // instead of a label such as "Container service v" plus the version.
        return StoreEntryInformation.of(StoreEntryBadge.ofSuccess(state.getVersion() != null
                        ? "Container service v" + state.getVersion()
                        : null))
                .append(defaultInfo);
    }

    @Override
    public String getCountTranslationKey() {
        return "Connection";
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:appleContainers_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // A new group defaults to the local machine's entry as its host.
        return new AppleContainerInstallStore(DataStorage.get().local().ref());
    }

    @Override
    public String getId() {
        return "appleContainerInstall";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(AppleContainerInstallStore.class);
    }
}
