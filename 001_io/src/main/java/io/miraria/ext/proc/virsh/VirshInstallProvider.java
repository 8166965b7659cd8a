/*
 * Describes the virsh install store to the hub. It shows a fixed success state, files the store
 * under the group usage category and places the install beneath its host entry. Its information
 * text is the installed version, read from the store's persistent state.
 */
package io.miraria.ext.proc.virsh;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class VirshInstallProvider implements DataStoreProvider {
    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.KVM;
    }

    @Override
    public BaseRegionBuilder<?,?> stateDisplay(StoreEntryWrapper w) {
        // The state indicator is built from a constant SUCCESS property, so it never changes, and
        // the wrapper argument is not read.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var ds = (VirshInstallStore) store.getStore().asNeeded();
        return ds.getHost().get();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // Maps the persistent state to its version string, so the text follows whatever version
        // VirshInstallStore.listChildren last wrote into the state.
        return BindingsHelper.map(sec.getWrapper().getPersistentState(), s -> {
            VirshInstallStore.State state = (VirshInstallStore.State) s;
            return state.getVersion();
        });
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:virsh_icon.svg";
    }

    @Override
    public String getId() {
        return "virshInstall";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(VirshInstallStore.class);
    }
}
