/*
 * Registers a major custom hub action that restarts a switch group and always asks for
 * confirmation first. Its Action resolves the group store from the entry reference and calls
 * restart, which opens a control through the group's view and restarts it.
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

public final class NswitchGroupRestartHubLeafProvider implements HubLeafProvider<NswitchGroupStore> {

    @Override
    public StoreActionCategory getCategory() {
        return StoreActionCategory.CUSTOM;
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<NswitchGroupStore> store) {
        return AppI18n.observable("restart");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<NswitchGroupStore> store) {
        return new LabelGraphic.IconGraphic("mdi2p-power-cycle");
    }

    @Override
    public Class<?> getApplicableClass() {
        return NswitchGroupStore.class;
    }

    @Override
    public String getId() {
        return "restartNetworkDevice";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<NswitchGroupStore> {

        /**
         * What the restart does depends on the SwitchControl that the session's dialect creates.
         */
        @Override
        public void executeImpl() {
            var control = ref.getStore();
            control.restart();
        }

        @Override
        public boolean forceConfirmation() {
            return true;
        }
    }
}
