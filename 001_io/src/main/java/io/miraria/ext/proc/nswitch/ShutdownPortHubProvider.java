/*
 * Offers a shutdown action for port stores, on one entry or across a batch. The nested action
 * calls shutdown(), which checks the group license, sends a disable for the port name through the
 * group's view and refreshes the group's children. A port whose state reports the VLAN value trunk
 * always gets a confirmation before it runs.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.BatchHubProvider;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.action.StoreActionCategory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class ShutdownPortHubProvider implements BatchHubProvider<NswitchPortStore>, HubLeafProvider<NswitchPortStore> {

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
        return AppI18n.observable("shutdownPort");
    }

    /**
     * These overloads without an entry return the same label and icon as the per-entry ones, for
     * use in batch menus.
     */
    @Override
    public ObservableValue<String> getName() {
        return AppI18n.observable("shutdownPort");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<NswitchPortStore> store) {
        return new LabelGraphic.IconGraphic("mdi2p-power-off");
    }

    @Override
    public LabelGraphic getIcon() {
        return new LabelGraphic.IconGraphic("mdi2p-power-off");
    }

    @Override
    public Class<?> getApplicableClass() {
        return NswitchPortStore.class;
    }

    @Override
    public String getId() {
        return "shutDownNswitchPort";
    }

    @Override
    public boolean requiresValidStore() {
        return true;
    }

    /**
     * No per-entry check is made, so every port entry qualifies.
     */
    @Override
    public boolean isApplicable(DataStoreEntryRef<NswitchPortStore> o) {
        return true;
    }

    @SuperBuilder
    @Jacksonized
    public static class ShutdownPortAction extends StoreAction<NswitchPortStore> {

        @Override
        public void executeImpl() {

                // The store is fetched when the action runs. A failed license check inside
                // shutdown() throws before the disable is sent, so the port stays up and no
                // refresh happens.
                var store = ref.getStore();
                store.shutdown();

        }

        // Trunk ports always ask for confirmation
        @Override
        public boolean forceConfirmation() {
            // A null VLAN in the state yields false here rather than an exception, because equals
            // is called on the constant. Only the exact text trunk forces the prompt.
            return "trunk".equals(ref.getStore().getState().getVlan());
        }
    }
}
