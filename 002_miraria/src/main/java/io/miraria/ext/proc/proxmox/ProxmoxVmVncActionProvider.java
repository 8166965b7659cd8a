/*
 * Adds an open-VNC action for Proxmox VMs. The action makes sure the VM has a VNC display
 * configured on its hypervisor, then registers a tunnelled VNC connection to it. It reads the
 * current display through the hypervisor shell and records it in the VM's state. When no display
 * exists, it picks one that sibling VMs do not use, asks the user before the VM config is edited,
 * and restarts the VM. Finally it adds a VNC store whose port derives from the display.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.util.Hyperlinks;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.vnc.TunnelVncStore;

import java.util.HashMap;
import java.util.stream.IntStream;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class ProxmoxVmVncActionProvider implements HubLeafProvider<ProxmoxVmStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxVmStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public boolean requiresValidStore() {
        // The action may be offered even when the VM store does not validate.
        return false;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxVmStore> store) {
        return AppI18n.observable("openVnc");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxVmStore> store) {
        return new LabelGraphic.IconGraphic("mdi2m-monitor");
    }

    @Override
    public Class<ProxmoxVmStore> getApplicableClass() {
        return ProxmoxVmStore.class;
    }

    @Override
    public String getId() {
        return "setupProxmoxVmVnc";
    }

    @Jacksonized
    @SuperBuilder
    public static class Action extends StoreAction<ProxmoxVmStore> {

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            // Fails before any shell work if the installation's license check throws.
            store.getInstall().getStore().checkLicenseOrThrow();
            var host = store.getHypervisorHost();
            // Only hosts that are network tunnel stores are handled, because the host becomes the
            // tunnel host of the VNC store built at the end. Other hosts return without doing
            // anything.
            if (!(host.getStore() instanceof NetworkTunnelStore)) {
                return;
            }

            var shell = store.getHypervisorHost().getStore().getOrStartSession();
            // Uses the first display the helper reports, or null if it reports none. The state is
            // updated at once, so a display recorded earlier is cleared when none is found.
            var vncPort = ProxmoxHelper.getVncPort(shell, store.getVmid())
                    .stream()
                    .boxed()
                    .findFirst()
                    .orElse(null);
            store.setState(store.getState()
                    .toBuilder()
                    .vncDisplay(vncPort)
                    .build());

            if (vncPort == null) {
                var vmStores = DataStorage.get().getStoreChildren(store.getInstall().get())
                        .stream()
                        .map(dataStoreEntry -> dataStoreEntry.getStore())
                        .filter(dataStore -> dataStore instanceof ProxmoxVmStore)
                        .map(dataStore -> (ProxmoxVmStore) dataStore)
                        .toList();
                // Collects the displays recorded in the states of all Proxmox VMs under the same
                // installation. VMs with no recorded display are skipped.
                var used = new HashMap<ProxmoxVmStore, Integer>();
                for (var vmStore : vmStores) {
                    if (vmStore.getState().getVncDisplay() != null) {
                        used.put(vmStore, vmStore.getState().getVncDisplay());
                    }
                }
                // Highest free display number, searching downwards from 99
                var display = IntStream.iterate(99, i -> i > 0, i -> i - 1)
                        .filter(i -> !used.containsValue(i))
                        .findFirst();
                if (display.isEmpty()) {
                    return;
                }

                // The user sees this VM's config path and may decline, in which case nothing is
                // changed.
                var proceed = confirm("/etc/pve/local/qemu-server/" + store.getVmid() + ".conf");
                if (!proceed) {
                    return;
                }

                // Running state is read before the stop, so only a VM that was running is started
                // again.
                var running = Boolean.TRUE.equals(store.getState().getRunning());
                var port = display.getAsInt();
                ProxmoxHelper.setVncPort(shell, store.getVmid(), port);
                vncPort = port;
                store.setState(store.getState()
                        .toBuilder()
                        .vncDisplay(vncPort)
                        .build());
                store.stop();
                if (running) {
                    store.start();
                }
            }

            // The VNC port is 5900 plus the display, so display 97 gives port 5997.
            var vncStore = TunnelVncStore.builder()
                    .tunnelHost(host.asNeeded())
                    .system(ref.asNeeded())
                    .port(5900 + vncPort)
                    .identity(IdentityValue.none())
                    .build();
            DataStorage.get().addStoreIfNotPresent("VNC", vncStore);
        }

        @Override
        public boolean isMutation() {
            return true;
        }

        @Override
        public boolean forceConfirmation() {
            return true;
        }

        @Override
        protected void checkLicense() {
            ref.getStore().getInstall().getStore().checkLicenseRequirement();
        }

        /**
         * Blocks until the modal closes. Returns true only when OK was pressed; the docs button
         * opens the Proxmox VNC client page and leaves the result false.
         */
        private boolean confirm(String path) {
            var prop = new SimpleBooleanProperty();
            var modal =
                    ModalOverlay.of("proxmoxVncConfirmTitle", AppDialog.dialogText(AppI18n.observable("proxmoxVncConfirmContent",
                            path)));
            modal.addButton(new ModalButton(
                    "docs",
                    () -> {
                        Hyperlinks.open("https://pve.proxmox.com/wiki/VNC_Client_Access");
                    },
                    false,
                    false));
            modal.addButton(ModalButton.ok(() -> {
                prop.set(true);
            }));
            modal.showAndWait();
            return prop.get();
        }
    }
}
