/*
 * Adds a show-status entry for a single port store. It is not offered for batch selection, and its
 * action builds a SwitchPortDialog for the port reference and shows it.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.action.StoreActionCategory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class PortStatusHubProvider implements HubLeafProvider<NswitchPortStore> {

    /**
     * The entry is marked major and placed in the custom category, like the enable, reset and
     * shutdown providers.
     */
    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public StoreActionCategory getCategory() {
        return StoreActionCategory.CUSTOM;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<NswitchPortStore> store) {
        return AppI18n.observable("showStatus");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<NswitchPortStore> store) {
        return new LabelGraphic.IconGraphic("mdi2m-magnify-expand");
    }

    @Override
    public Class<?> getApplicableClass() {
        return NswitchPortStore.class;
    }

    @Override
    public String getId() {
        return "statusNswitchPort";
    }

    /**
     * executeImpl itself sends no command and makes no license check. All further work is left to
     * the dialog.
     */
    @SuperBuilder
    @Jacksonized
    public static class PortStatusAction extends StoreAction<NswitchPortStore> {

        @Override
        public void executeImpl() {
            SwitchPortDialog dialog = new SwitchPortDialog(ref);
            dialog.show();

        }
    }
}
