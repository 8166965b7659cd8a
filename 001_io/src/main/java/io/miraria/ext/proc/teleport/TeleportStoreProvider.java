/*
 * Describes the Teleport install store to the application: its id "tsh", its help link and icon,
 * its grouping role, and what the hub shows for it. The information line is bound to the entry's
 * persistent state and shows the tsh version that TshInstallStore records while listing its
 * children.
 */
package io.miraria.ext.proc.teleport;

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

public final class TeleportStoreProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.TELEPORT;
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper wrapper) {
        // The state indicator is fixed at SUCCESS and does not reflect whether tsh is installed or
        // logged in.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // The cast assumes the persistent state is a TshInstallStore.State, which holds for the
        // single store class this provider registers.
        return BindingsHelper.map(
                section.getWrapper().getPersistentState(),
                o -> ((TshInstallStore.State) o).getTshVersion());
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:teleport_icon.png";
    }

    @Override
    public String getId() {
        return "tsh";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(TshInstallStore.class);
    }
}
