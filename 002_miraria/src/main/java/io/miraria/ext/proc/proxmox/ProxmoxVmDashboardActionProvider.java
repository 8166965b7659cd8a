/*
 * Adds a leaf action to a Proxmox VM that opens the install's web dashboard at that VM. Action
 * gets the dashboard URL through the owning install's prepareDashboardOpen, appends a fragment
 * that carries the VM id, and hands the address to Hyperlinks. The license check also goes through
 * the install.
 */
package io.miraria.ext.proc.proxmox;

import com.fasterxml.jackson.annotation.JsonTypeName;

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

public class ProxmoxVmDashboardActionProvider implements HubLeafProvider<ProxmoxVmStore> {
    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxVmStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public boolean requiresValidStore() {
        // The action is offered even when the VM entry is not in a valid state.
        return false;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxVmStore> store) {
        return AppI18n.observable("viewInDashboard");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxVmStore> store) {
        return new LabelGraphic.IconGraphic("mdi2e-eye-outline");
    }

    @Override
    public Class<ProxmoxVmStore> getApplicableClass() {
        return ProxmoxVmStore.class;
    }

    @Override
    public String getId() {
        // Matches the JsonTypeName of Action below.
        return "openProxmoxVmDashboard";
    }

    @Jacksonized
    @SuperBuilder
    @JsonTypeName("openProxmoxVmDashboard")
    public static class Action extends StoreAction<ProxmoxVmStore> {

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            // An empty result means no dashboard service exists yet, and the action then ends
            // without opening anything.
            var serviceUrl = store.getInstall().getStore().prepareDashboardOpen();
            if (serviceUrl.isEmpty()) {
                return;
            }

            // For VM id 101 the path is "/#v1:0:=qemu%2F101:4:::::::", which formatAddress then
            // combines with the service URL.
            var http = ServiceProtocolType.Http.builder()
                    .path("/#v1:0:=qemu%2F" + store.getVmid() + ":4:::::::")
                    .build();

            Hyperlinks.open(http.formatAddress(serviceUrl.get()));
        }

        @Override
        protected void checkLicense() {
            // The install decides licensing, so an install that fails the check blocks this action
            // for every VM under it.
            ref.getStore().getInstall().getStore().checkLicenseOrThrow();
        }
    }
}
