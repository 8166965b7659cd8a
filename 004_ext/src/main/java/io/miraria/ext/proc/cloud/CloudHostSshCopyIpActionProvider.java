/*
 * Adds a hub action for cloud SSH hosts that copies the host's address to the clipboard. The
 * provider supplies the id, label, icon and applicable class, and its nested Action does the work
 * when it runs.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.ClipboardHelper;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class CloudHostSshCopyIpActionProvider implements HubLeafProvider<CloudHostSshStore<?, ?>> {

    @Override
    public String getId() {
        return "copyIp";
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<CloudHostSshStore<?, ?>> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<CloudHostSshStore<?, ?>> store) {
        return AppI18n.observable("copyIp");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<CloudHostSshStore<?, ?>> store) {
        return new LabelGraphic.IconGraphic("mdi2c-clipboard-list-outline");
    }

    @Override
    public Class<?> getApplicableClass() {
        return CloudHostSshStore.class;
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<CloudHostSshStore<?, ?>> {

        @Override
        public void executeImpl() throws Exception {
            // getHostAddress reads the stored state, so the state is refreshed first to pick up
            // the current address. The copied text is whatever get() returns on the resulting
            // HostAddress, which is the empty address when the state holds none.
            ref.getStore().refreshState(true);
            var h = ref.getStore().getHostAddress().get();
            ClipboardHelper.copyText(h);
        }
    }
}
