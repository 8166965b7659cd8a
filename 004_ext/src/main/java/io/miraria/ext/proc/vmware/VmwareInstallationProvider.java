/*
 * Provides the VMware installation entry type, which is shown as a group entry under its host. The
 * entry's VmwareInstallationState drives the information text and a toggle for showing non-running
 * children. The icon comes from the installation type.
 */
package io.miraria.ext.proc.vmware;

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
        // The entry gets a children toggle that reads showNonRunning from the installation state.
        // It writes the value back by storing a modified copy of that state.
        var showAll = StoreToggleComp.childrenToggle(
                null,
                true,
                sec,
                c -> {
                    var state = c.<VmwareInstall.VmwareInstallationState>getState();
                    return state.isShowNonRunning();
                },
                (c, bool) -> {
                    c.setState(c.<VmwareInstall.VmwareInstallationState>getState().toBuilder()
                            .showNonRunning(bool)
                            .build());
                });

        return StoreEntryComp.create(sec, showAll, preferLarge);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper wrapper) {
        // The indicator shows SUCCESS whatever the persistent state holds.
        var con = BindingsHelper.map(wrapper.getPersistentState(), c -> SystemStateComp.State.SUCCESS);
        return new SystemStateComp(con);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // The installation is displayed under the host entry that its store refers to.
        VmwareInstall s = store.getStore().asNeeded();
        return s.getHost().get();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        return BindingsHelper.map(sec.getWrapper().getPersistentState(), s -> {
            var state = (VmwareInstall.VmwareInstallationState) s;
            // No text is shown until an installation name has been queried. After that, the text
            // lists the licensed "vmware" feature together with the installation version.
            if (state.getInstallationName() == null) {
                return null;
            }
            return new StoreStateFormat(
                            List.of(LicenseProvider.get().getFeature("vmware")),
                            state.getInstallationVersion())
                    .format();
        });
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // A null store yields no icon file name.
        if (store == null) {
            return null;
        }

        VmwareInstall install = store.asNeeded();
        return install.getInstallationType().getIconFileName();
    }

    @Override
    public String getId() {
        return "vmwareInstallation";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(VmwareInstall.class);
    }
}
