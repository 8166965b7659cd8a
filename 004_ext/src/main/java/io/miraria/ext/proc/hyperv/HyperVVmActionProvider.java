/*
 * Supplies a major hub branch for Hyper-V VM entries, labelled with the localized "vmActions" text
 * and a closed-package icon. getApplicableClass limits it to HyperVVmStore entries, and under it
 * sit start, stop, pause, restart and copy-IP actions. Every method ignores the store argument, so
 * each VM entry gets the same name, icon and action set.
 */
package io.miraria.ext.proc.hyperv;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.base.store.StorePauseActionProvider;
import io.miraria.ext.base.store.StoreRestartActionProvider;
import io.miraria.ext.base.store.StoreStartActionProvider;
import io.miraria.ext.base.store.StoreStopActionProvider;
import io.miraria.ext.proc.vm.VmCopyIpActionProvider;

import java.util.List;

import javafx.beans.value.ObservableValue;

public class HyperVVmActionProvider implements HubBranchProvider<HyperVVmStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<HyperVVmStore> store) {
        // The observable text follows the localization key, so the label updates if the language
        // changes.
        return AppI18n.observable("vmActions");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<HyperVVmStore> store) {
        return new LabelGraphic.IconGraphic("mdi2p-package-variant-closed");
    }

    @Override
    public Class<HyperVVmStore> getApplicableClass() {
        return HyperVVmStore.class;
    }

    @Override
    public List<HubMenuItemProvider<?>> getChildren(DataStoreEntryRef<HyperVVmStore> store) {
        // Fresh provider instances are created on each call, so no action object is shared between
        // menus.
        return List.of(
                new StoreStartActionProvider(),
                new StoreStopActionProvider(),
                new StorePauseActionProvider(),
                new StoreRestartActionProvider(),
                new VmCopyIpActionProvider());
    }
}
