package io.miraria.ext.proc.hyperv;

import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryComp;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.entry.StoreToggleComp;
import io.miraria.app.hub.section.StoreSection;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.CountGroupStoreProvider;
import io.miraria.app.store.DataStore;
import io.miraria.app.store.DataStoreUsageCategory;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;

import java.util.List;

/**
 * Provider for HyperVHostStore entries, shown as a group with a count of its children.
 */
public class HyperVInstallProvider implements CountGroupStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.HYPERV;
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLarge) {
        // The toggle reads and writes showNonRunning; writing rebuilds the state with only that
        // field changed.
        var toggle = StoreToggleComp.childrenToggle(
                true,
                sec,
                entry -> entry.<HyperVHostStore.InstallState>getState().isShowNonRunning(),
                (entry, v) -> entry.setState(entry.<HyperVHostStore.InstallState>getState().toBuilder().showNonRunning(v).build()));
        return StoreEntryComp.create(sec, toggle, preferLarge);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        // The entry is displayed under its host entry.
        var vs = store.getStore().<HyperVHostStore>asNeeded();
        return vs.getHost();
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection sec) {
        // Badge order: the fixed service badge, then the parent information, then the license
        // badge.
        var parent = CountGroupStoreProvider.super.buildInformation(sec);
        return StoreEntryInformation.of(StoreEntryBadge.ofSuccess(
                        "Hyper-V Host Compute Service"))
                .append(parent)
                .append(StoreEntryInformation.of(StoreEntryBadge.ofLicense(LicenseProvider.get().getFeature("hyperV"))));
    }

    @Override
    public String getCountTranslationKey() {
        return "Connection";
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:hyperv_icon.svg";
    }

    @Override
    public String getId() {
        // Matches the JsonTypeName of HyperVHostStore.
        return "hyperVInstall";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(HyperVHostStore.class);
    }
}
