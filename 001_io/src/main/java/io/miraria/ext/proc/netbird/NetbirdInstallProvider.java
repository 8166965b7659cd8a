/*
 * Registers the "netbirdInstall" store type for NetbirdInstallStore entries, with its help link,
 * usage category and icon. The state indicator is fixed rather than read from the entry. The
 * information string is taken from the entry's persistent state and shows the Netbird version
 * stored there.
 */
package io.miraria.ext.proc.netbird;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class NetbirdInstallProvider implements DataStoreProvider {

    @Override
    public String getId() {
        return "netbirdInstall";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(NetbirdInstallStore.class);
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.NETBIRD;
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        // A new property fixed at SUCCESS is created on each call, so this indicator does not
        // reflect the install's real status.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // The cast assumes that entries of this type keep a NetbirdInstallStore.State as their
        // persistent state. Any other state class would make the mapping throw ClassCastException.
        return BindingsHelper.map(
                sec.getWrapper().getPersistentState(), s -> ((NetbirdInstallStore.State) s).getNetbirdVersion());
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:netbird_icon.svg";
    }
}
