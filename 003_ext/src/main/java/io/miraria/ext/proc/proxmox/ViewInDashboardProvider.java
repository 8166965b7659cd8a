/*
 * Adds a leaf action that opens a Proxmox container's page in the browser. On execution it finds
 * the install's first fixed service, starts that service's session if needed, and builds a
 * localhost URL from the session's forwarded local port and the container's vmid. The action is
 * offered even when the store is not valid.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Hyperlinks;
import io.miraria.ext.base.service.FixedServiceStore;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class ViewInDashboardProvider implements HubLeafProvider<ProxmoxContainerStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxContainerStore> store) {
        // The action holds only the entry reference; every lookup waits until it executes.
        return ViewInDashboardAction.builder().ref(store).build();
    }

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

    @SuperBuilder
    @Jacksonized
    public static class ViewInDashboardAction extends StoreAction<ProxmoxContainerStore> {

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            var install = store.getInstall().getStore();
            var services = install.createFixedServices();
            // With no fixed services, or no stored entry for the first one, the action returns
            // silently and opens nothing.
            if (services.isEmpty()) {
                return;
            }

            // Only the first fixed service is looked up in storage; any further services are
            // ignored.
            var port = DataStorage.get().getStoreEntryIfPresent(services.getFirst().getStore(), false);
            if (port.isEmpty()) {
                return;
            }

            var g = (FixedServiceStore)
                    port.get().getStore().asNeeded();
            // The session must be running before getLocalPort is read, since the port belongs to
            // that session.
            g.startSessionIfNeeded();
            // Opens the container's page in the dashboard through the forwarded local port
            var link = "https://localhost:" + g.getSession().getLocalPort()
                    + "/#v1:0:=lxc%2F"
                    + store.getVmid()
                    + ":4:::::::";
            Hyperlinks.open(link);
        }
    }
}
