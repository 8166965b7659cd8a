/*
 * Registers the virsh installation store type and describes how its entries appear. Each entry is
 * grouped under its host shell entry with the virsh icon. It carries a version badge taken from
 * the stored state, plus a license badge for the libvirt feature.
 */
package io.miraria.ext.proc.virsh;

import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;

import java.util.List;

public final class VirshInstallStoreProvider implements DataStoreProvider {

    @Override
    public String getId() {
        return "virshInstall";
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.KVM;
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(VirshInstallStore.class);
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry entry) {
        // The host reference makes the installation appear beneath the shell it runs on.
        VirshInstallStore store = entry.getStore().asNeeded();
        return store.getHost();
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        var store = section.getEntry().getStore().<VirshInstallStore>asNeeded();
        var state = store.getState();
        // The version is read from VirshInstallState, which listChildren fills after querying
        // virsh.
        return StoreEntryInformation.of(StoreEntryBadge.ofSuccess(state.getVersion()))
                .append(StoreEntryInformation.of(
                        StoreEntryBadge.ofLicense(LicenseProvider.get().getFeature("libvirt"))));
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:virsh_icon.svg";
    }
}
