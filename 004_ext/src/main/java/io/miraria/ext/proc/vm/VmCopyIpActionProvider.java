/*
 * Adds a hub action for VM entries that copies the VM's IP address to the clipboard. The provider
 * supplies the localized name, icon, id and applicable store class, and createAction builds an
 * Action bound to the chosen entry. When run, the Action reads the address from that entry's store
 * and passes it to the clipboard helper.
 */
package io.miraria.ext.proc.vm;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.ClipboardHelper;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class VmCopyIpActionProvider implements HubLeafProvider<VmStore<?>> {

    @Override
    public final AbstractAction createAction(DataStoreEntryRef<VmStore<?>> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public final ObservableValue<String> getName(DataStoreEntryRef<VmStore<?>> ref) {
        return AppI18n.observable("copyIp");
    }

    @Override
    public final LabelGraphic getIcon(DataStoreEntryRef<VmStore<?>> ref) {
        return new LabelGraphic.IconGraphic("mdi2c-clipboard-list-outline");
    }

    @Override
    public final Class<?> getApplicableClass() {
        // Limits the action to entries whose store is a VmStore, matching the provider's generic
        // type.
        return VmStore.class;
    }

    @Override
    public final String getId() {
        return "copyVmIp";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<VmStore<?>> {

        @Override
        public void executeImpl() {
            var state = (VmStoreState) ref.getStore().getState();
            // SSH-backed stores go through getEffectiveIp, so an enabled custom IP takes
            // precedence. Other VM stores only have the last IP recorded in their state.
            var ip = ref.getStore() instanceof VmSshStore sshStore ? sshStore.getEffectiveIp() : state.getIp();
            // A VM that has no recorded address leaves ip null, so the action fails with an
            // expected error instead of copying anything.
            if (ip == null) {
                throw ErrorEventFactory.expected(new IllegalStateException("VM does not have a last known IP"));
            }

            ClipboardHelper.copyText(ip);
        }
    }
}
