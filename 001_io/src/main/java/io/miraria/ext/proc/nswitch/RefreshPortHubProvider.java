/*
 * Adds a refresh entry to a port's menu that does not refresh the port alone. Instead it reuses
 * the generic refresh-children action, aimed at the port's owning group.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreActionCategory;
import io.miraria.app.hub.action.impl.RefreshChildrenHubLeafProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

public final class RefreshPortHubProvider implements HubLeafProvider<NswitchPortStore> {

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public StoreActionCategory getCategory() {
        return StoreActionCategory.CONFIGURATION;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<NswitchPortStore> store) {
        return AppI18n.observable("refresh");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<NswitchPortStore> store) {
        return new LabelGraphic.IconGraphic("mdi2r-refresh");
    }

    @Override
    public Class<?> getApplicableClass() {
        return NswitchPortStore.class;
    }

    /**
     * The built action targets the group reference rather than the port, so running it refreshes
     * the group's children, with this port among them. Unlike the other port providers, no getId
     * override is given here.
     */
    @Override
    public AbstractAction createAction(DataStoreEntryRef<NswitchPortStore> store) {
        return RefreshChildrenHubLeafProvider.Action.builder().ref(store.getStore().getGroup().asNeeded()).build();
    }
}
