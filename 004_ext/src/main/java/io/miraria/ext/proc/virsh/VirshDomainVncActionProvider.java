/*
 * Offers an add-VNC action on virsh domain entries that creates a VNC connection entry for the
 * domain's console. The action asks the hypervisor's command view for the domain's VNC address and
 * takes the display number after the last colon. It then registers a VNC store tunneled through
 * the hypervisor host, on port 5900 plus that number. Running the action requires the libvirt
 * licensed feature.
 */
package io.miraria.ext.proc.virsh;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.ext.proc.vnc.VncStore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class VirshDomainVncActionProvider implements HubLeafProvider<VirshDomainStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<VirshDomainStore> store) {
        return Action.builder().ref(store).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<VirshDomainStore> store) {
        return AppI18n.observable("addVnc");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<VirshDomainStore> store) {
        return new LabelGraphic.IconGraphic("mdi2m-monitor");
    }

    @Override
    public Class<VirshDomainStore> getApplicableClass() {
        return VirshDomainStore.class;
    }

    @Override
    public String getId() {
        return "setupVirshDomainVnc";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<VirshDomainStore> {

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();

            var tunnel = store.getHypervisorHost();
            // A VNC entry is created only when the hypervisor host can tunnel network connections;
            // otherwise the action ends without doing anything.
            if (!(tunnel.getStore() instanceof NetworkTunnelStore)) {
                return;
            }

            var view = ((VirshHypervisorStore) store.getHypervisor().getStore()).commandView();
            var vnc = view.getVncAddress(store.getName());
            Pattern p = Pattern.compile(".*:(\\d+)");
            Matcher m = p.matcher(vnc);
            if (!m.matches()) {
                return;
            }

            // The VNC display number is an offset to the base port 5900
            var display = m.group(1);
            var port = Integer.parseInt(display);

            var vncStore = VncStore.builder()
                    .tunnelHost(tunnel.asNeeded())
                    .system(ref.asNeeded())
                    .port(port + 5900)
                    .build();
            // The entry is added under the name VNC, and adding is skipped when the store is
            // already present.
            DataStorage.get().addStoreIfNotPresent("VNC", vncStore);
        }

        @Override
        public LicensedFeature getLicensedFeature() {
            return LicenseProvider.get().getFeature("libvirt");
        }
    }
}
