/*
 * Provides a hub leaf action that opens a container's page in the Proxmox web interface through a
 * locally forwarded service. The provider binds a DashboardAction to the entry ref. Running the
 * action asks the installation's store for its fixed services and resolves the first one to its
 * stored entry. It then starts that entry's session if needed and opens an https link on the
 * session's local port, with the container's vmid in the URL fragment.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Hyperlinks;
import io.miraria.app.util.LabelGraphic;
import io.miraria.ext.base.service.FixedServiceStore;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class DashboardActionProvider implements HubLeafProvider<ProxmoxContainerStore> {

    @Override
    public String getId() {
        return "openProxmoxContainerDashboard";
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxContainerStore> ref) {
        return DashboardAction.builder().ref(ref).build();
    }

    /**
     * Returns false, so this leaf does not ask the hub for a valid store before it is offered.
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

    @SuperBuilder
    @Jacksonized
    public static class DashboardAction extends StoreAction<ProxmoxContainerStore> {

        @Override
        public void executeImpl() throws Exception {
            var st = ref.getStore();
            var fixed = st.getInstall().getStore().createFixedServices();
            // With no fixed services there is no port to open, so the action ends without doing
            // anything.
            if (fixed.isEmpty()) {
                return;
            }

            // Only the first fixed service is used. If it has no stored entry, nothing is opened.
            var e = DataStorage.get().getStoreEntryIfPresent(fixed.getFirst().getStore(), false);
            if (e.isEmpty()) {
                return;
            }

            // The cast assumes the resolved entry's store is a FixedServiceStore. Any other store
            // type throws a ClassCastException.
            var sess = (FixedServiceStore) e.get().getStore().asNeeded();
            sess.startSessionIfNeeded();
            var port = sess.getSession().getLocalPort();
            var url = "https://localhost:" + port + "/#v1:0:=lxc%2F" + st.getVmid() + ":4:::::::";
            Hyperlinks.open(url);
        }
    }
}
