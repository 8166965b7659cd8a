/*
 * Describes how Hyper-V host entries appear in the hub: as a group placed under their host, with a
 * toggle for showing non-running children. It also shows a connection count and badges for the
 * service and for the hyperV license feature. It maps the hyperVInstall id to the store class it
 * serves.
 */
package io.miraria.ext.proc.hyperv;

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
import io.miraria.app.util.LicenseProvider;

import java.util.List;

/**
 * Provider for HyperVInstallStore entries, shown as a group with a count of its children.
 */
public class HyperVInstallProvider implements CountGroupStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.HYPERV;
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLarge) {
        // The toggle starts from true and reads and writes showNonRunning on the entry's state. It
        // writes by rebuilding the state with only that flag changed.
        var toggle = StoreToggleComp.childrenToggle(
                true,
                sec,
                entry -> ((HyperVInstallStore.State) entry.getState()).isShowNonRunning(),
                (entry, v) -> entry.setState(((HyperVInstallStore.State) entry.getState()).toBuilder().showNonRunning(v).build()));
        return StoreEntryComp.create(sec, toggle, preferLarge);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        // Takes the store as the install store type and returns its host, so the entry is shown
        // under the host it was created from.
        var vs = store.getStore().<HyperVInstallStore>asNeeded();
        return vs.getHost();
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection sec) {
        // The result lists the service badge first, then the information built by the default
        // method, then the license badge.
        var parent = CountGroupStoreProvider.super.buildInformation(sec);
        return StoreEntryInformation.of(StoreEntryBadge.ofSuccess(
                        "Hyper-V Host Compute Service"))
                .append(parent)
                .append(StoreEntryInformation.of(StoreEntryBadge.ofLicense(LicenseProvider.get().getFeature("hyperV"))));
    }

    @Override
    public String getCountTranslationKey() {
        // Key used for the label of the child count.
        return "Connection";
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:hyperv_icon.svg";
    }

    @Override
    public String getId() {
        // Matches the JsonTypeName of HyperVInstallStore.
        return "hyperVInstall";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(HyperVInstallStore.class);
    }
}
