/*
 * Registers the VMware installation store type with the application hub. It supplies the store
 * class and id, a custom entry with a toggle bound to the persisted showNonRunning flag, a status
 * indicator, and an information line built from the persisted name and version. It also gives the
 * icon and display parent, derived from the store's product type and host. Most methods cast the
 * store or its persisted state to VmwareInstallationStore, so they expect only stores of that
 * class.
 */
package io.miraria.ext.proc.vmware;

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
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.StoreStateFormat;

import java.util.List;

import javafx.beans.value.ObservableValue;

public final class VmwareInstallationProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.VMWARE;
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLarge) {
        // The toggle reads and writes showNonRunning in the persisted state; rebuilding with
        // toBuilder keeps the detected installation name and version unchanged.
        return StoreEntryComp.create(
                sec,
                StoreToggleComp.<VmwareInstallationStore>childrenToggle(
                        true,
                        sec, s -> s.getState().isShowNonRunning(),
                                (s, newValue) -> {
                                    s.setState(
                                            s.getState().toBuilder().showNonRunning(newValue).build());
                                }),
                preferLarge);
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        // Every persisted state maps to SUCCESS, so an installation entry never shows a failed or
        // stopped indicator.
        return new SystemStateComp(BindingsHelper.map(w.getPersistentState(), store -> SystemStateComp.State.SUCCESS));
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        return BindingsHelper.map(sec.getWrapper().getPersistentState(), storeState -> {
            var state = (VmwareInstallationStore.State) storeState;
            // Until a name has been stored in the state, for example before the children were
            // first listed, null leaves the information line empty.
            if (state.getInstallationName() == null) {
                return null;
            }

            // The text combines the licensed vmware feature with the detected version string.
            return new StoreStateFormat(
                            List.of(LicenseProvider.get().getFeature("vmware")), state.getInstallationVersion())
                    .format();
        });
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // A null store yields no icon instead of failing on the cast below.
        if (store == null) {
            return null;
        }

        var vmwareStore = store.<VmwareInstallationStore>asNeeded();
        return vmwareStore.getInstallationType().getIconName();
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        VmwareInstallationStore fileSystemStore = store.getStore().asNeeded();
        // Resolves the host reference to its entry, so the installation is shown beneath the
        // machine it runs on.
        return fileSystemStore.getHost().get();
    }

    @Override
    public String getId() {
        // Same string as the store's JSON type name.
        return "vmwareInstallation";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(VmwareInstallationStore.class);
    }
}
