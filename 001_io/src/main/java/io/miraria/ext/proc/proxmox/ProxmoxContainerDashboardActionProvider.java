/*
 * Opens the Proxmox web dashboard in the system browser, focused on one LXC container. The Action
 * asks the owning install store to prepare the dashboard opening. If that yields an address, it
 * builds an HTTP service address whose path fragment contains the container's VMID and hands the
 * formatted URL to Hyperlinks.open. This provider does not override checkLicense.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Hyperlinks;
import io.miraria.ext.base.service.ServiceProtocolType;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class ProxmoxContainerDashboardActionProvider implements HubLeafProvider<ProxmoxContainerStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxContainerStore> store) {
        return Action.builder().ref(store).build();
    }

    /**
     * Returning false lets the dashboard link be offered without first requiring a valid store.
     */
    @Override
    public boolean requiresValidStore() {
        return false;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxContainerStore> store) {
        return AppI18n.observable("viewInDashboard");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxContainerStore> store) {
        return new LabelGraphic.IconGraphic("mdi2e-eye-outline");
    }

    @Override
    public Class<ProxmoxContainerStore> getApplicableClass() {
        return ProxmoxContainerStore.class;
    }

    @Override
    public String getId() {
        return "openProxmoxContainerDashboard";
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<ProxmoxContainerStore> {

        @Override
        public void executeImpl() throws Exception {
            ProxmoxContainerStore containerStore = ref.getStore();
            var inst = containerStore.getInstall().getStore();
            // prepareDashboardOpen returns an Optional. When it is empty, the method returns
            // without opening anything and without raising an error.
            var open = inst.prepareDashboardOpen();
            if (open.isEmpty()) {
                return;
            }

            // The VMID is spliced into the fragment right after "lxc%2F", where %2F is a
            // URL-encoded slash. For vmid 105 the fragment segment reads "lxc%2F105".
            var http = ServiceProtocolType.Http.builder()
                    .path("/#v1:0:=lxc%2F" + containerStore.getVmid() + ":4:::::::")
                    .build();
            // formatAddress combines the prepared address with the fragment path to form the final
            // URL.
            var url = http.formatAddress(open.get());
            Hyperlinks.open(url);
        }
    }
}
