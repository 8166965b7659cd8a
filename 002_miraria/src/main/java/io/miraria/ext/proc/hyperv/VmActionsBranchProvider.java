/*
 * Adds a major branch, with the translated vmActions name and a package icon, to the hub menu of
 * each HyperVVmStore entry. The branch lists no child items.
 */
package io.miraria.ext.proc.hyperv;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

import javafx.beans.value.ObservableValue;

public class VmActionsBranchProvider implements HubBranchProvider<HyperVVmStore> {
    @Override
    public boolean isMajor() {
        // Returning true marks this branch as major for every HyperVVmStore entry, whatever the
        // ref.
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<HyperVVmStore> ref) {
        return AppI18n.observable("vmActions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<HyperVVmStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2p-package-variant-closed");
    }

    @Override
    public Class<HyperVVmStore> getApplicableClass() {
        return HyperVVmStore.class;
    }

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<HyperVVmStore> ref) {
        // List.of() is immutable, so callers cannot add items to the returned list.
        return List.of();
    }
}
