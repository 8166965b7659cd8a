/*
 * Offers a view-in-dashboard leaf for a Proxmox VM and opens the install's web dashboard in a
 * browser at that VM's page. The action reaches the dashboard through the first fixed service of
 * the install. It starts that service's session to learn the local port the address uses.
 */
package io.miraria.ext.proc.proxmox;

import com.fasterxml.jackson.annotation.JsonTypeName;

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

public final class ProxmoxVmDashboardActionProvider implements HubLeafProvider<ProxmoxVmStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxVmStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public boolean requiresValidStore() {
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

    /**
     * The JSON type name openProxmoxVmDashboard identifies this action when serialized, and
     * Jacksonized lets Jackson build it through the SuperBuilder.
     */
    @Jacksonized
    @JsonTypeName("openProxmoxVmDashboard")
    @SuperBuilder
    public static class Action extends StoreAction<ProxmoxVmStore> {

        @Override
        protected void checkLicense() {
            // The license requirement is checked on the install store that owns the VM, not on the
            // VM store.
            ref.getStore().getInstall().getStore().checkLicenseRequirement();
        }

        @Override
        public void executeImpl() throws Exception {
            var st = ref.getStore();
            var install = st.getInstall().getStore();
            var fixed = install.createFixedServices();
            // With no fixed services, or no stored entry for the first one, the action ends
            // quietly without opening anything.
            if (fixed.isEmpty()) {
                return;
            }

            var fixedEntry = DataStorage.get().getStoreEntryIfPresent(fixed.getFirst().getStore(), false);
            if (fixedEntry.isEmpty()) {
                return;
            }

            var s = (FixedServiceStore) fixedEntry.get().getStore().asNeeded();
            // The session has to exist before getSession can report its local port.
            s.startSessionIfNeeded();
            // Only the local port and the VM id vary in the address; for VM id 101 the fragment
            // holds qemu%2F101 followed by the fixed suffix.
            Hyperlinks.open("https://localhost:"
                    + s.getSession().getLocalPort()
                    + "/#v1:0:=qemu%2F"
                    + st.getVmid()
                    + ":4:::::::");
        }
    }
}
