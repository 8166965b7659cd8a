/*
 * Adds a hub action to NetbirdInstallStore entries that asks the user for a profile name and then
 * adds and switches to that profile. The provider supplies the localized label, icon and
 * applicable store class. createAction wraps the given entry reference in a
 * NetbirdAddProfileAction, whose executeImpl prompts for the name and hands the work to the store.
 */
package io.miraria.ext.proc.netbird;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.AsktextAlert;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class NetbirdAddProfileProvider implements HubLeafProvider<NetbirdInstallStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<NetbirdInstallStore> ref) {
        // The action holds only the entry reference, and the store is resolved from it when the
        // action runs.
        return NetbirdAddProfileAction.builder().ref(ref).build();
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<NetbirdInstallStore> store) {
        return AppI18n.observable("addProfile");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<NetbirdInstallStore> store) {
        return new LabelGraphic.IconGraphic("mdi2d-domain-plus");
    }

    @Override
    public Class<NetbirdInstallStore> getApplicableClass() {
        return NetbirdInstallStore.class;
    }

    @SuperBuilder
    @Jacksonized
    @JsonTypeName("netbirdAddProfile")
    public static class NetbirdAddProfileAction extends StoreAction<NetbirdInstallStore> {

        @Override
        public void executeImpl() throws Exception {
            // The prompt starts with no preset text (null). An empty result ends the action before
            // the store is touched.
            var nameOpt = AsktextAlert.query(AppI18n.get("netbirdProfileNameAsktext"), null);
            if (nameOpt.isEmpty()) {
                return;
            }

            var store = getRef().getStore();
            store.addProfileAndSwitch(nameOpt.get());
        }
    }
}
