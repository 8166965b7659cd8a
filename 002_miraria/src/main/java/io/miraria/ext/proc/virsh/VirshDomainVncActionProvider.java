/*
 * Adds a hub action that creates a VNC connection entry for a libvirt domain, tunnelled through
 * the hypervisor's host. The action is offered only while the domain has no TunnelVncStore child.
 * When run, it requires the host to be a network tunnel, asks virsh for the domain's VNC display,
 * and registers a store whose port is 5900 plus that display number.
 */
package io.miraria.ext.proc.virsh;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.ext.proc.vnc.TunnelVncStore;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class VirshDomainVncActionProvider implements HubLeafProvider<VirshDomainStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<VirshDomainStore> ref) {
        return VirshDomainVncAction.builder().ref(ref).build();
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
    public boolean isApplicable(DataStoreEntryRef<VirshDomainStore> ref) {
        // Hides the action once any child of the domain is a TunnelVncStore, which keeps a second
        // VNC entry from being added.
        return DataStorage.get().getStoreChildren(ref.get()).stream().noneMatch(e -> e.getStore() instanceof TunnelVncStore);
    }

    @Override
    public String getId() {
        return "setupVirshDomainVnc";
    }

    @SuperBuilder
    @Jacksonized
    public static class VirshDomainVncAction extends StoreAction<VirshDomainStore> {

        @Override
        public void executeImpl() throws Exception {
            var dom = ref.getStore();
            var usedTunnel = dom.getHypervisorHost();
            // A host that cannot tunnel makes the action end silently without creating anything.
            if (!(usedTunnel.getStore() instanceof NetworkTunnelStore)) {
                return;
            }

            var cmd = dom.getHypervisor().getStore().commandView();
            // When virsh reports no VNC display for the domain, nothing is created.
            var display = cmd.getVncDisplay(dom.getName());
            if (display.isEmpty()) {
                return;
            }

            var s = TunnelVncStore.builder()
                    .tunnelHost(usedTunnel.asNeeded())
                    .system(ref.asNeeded())
                    .port(5900 + display.getAsInt())
                    .build();
            // The entry is added under the name "VNC" only if it is not already present.
            DataStorage.get().addStoreIfNotPresent("VNC", s);
        }

        @Override
        public LicensedFeature getLicensedFeature() {
            return LicenseProvider.get().getFeature("libvirt");
        }
    }
}
