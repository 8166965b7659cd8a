/*
 * Provides a hub action that opens a Proxmox VM's VNC console by registering a tunnelled VNC
 * connection. The action reads the VM's VNC display through a shell session on the hypervisor host
 * and saves it in the VM's state. If no display is set and the user agrees, it assigns the highest
 * display number not used by the installation's other VMs and restarts the VM if it was running.
 * It then adds a TunnelVncStore aimed at that display's port. Both the license check and the run
 * go through the VM's Proxmox installation store.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Hyperlinks;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.vnc.TunnelVncStore;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class ProxmoxVmVncActionProvider implements HubLeafProvider<ProxmoxVmStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxVmStore> ref) {
        // Each call builds a new action bound only to the given entry reference; all other context
        // is read from the store when the action runs.
        return Action.builder().ref(ref).build();
    }

    @Override
    public boolean requiresValidStore() {
        return false;
    }

    @Override
    public Class<ProxmoxVmStore> getApplicableClass() {
        return ProxmoxVmStore.class;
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
    public String getId() {
        return "setupProxmoxVmVnc";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<ProxmoxVmStore> {

        @Override
        public boolean isMutation() {
            // Reported as a mutation because running it can change the VM's configuration, restart
            // the VM and add a store.
            return true;
        }

        @Override
        public boolean forceConfirmation() {
            return true;
        }

        @Override
        protected void checkLicense() {
            var store = ref.getStore();
            var installStore = (ProxmoxInstallStore) store.getInstall().getStore();
            installStore.checkLicenseRequirement();
        }

        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            var installStore = (ProxmoxInstallStore) store.getInstall().getStore();
            installStore.checkLicenseOrThrow();
            var h = store.getHypervisorHost();
            // A tunnel store can only be built through a host that can tunnel, so for any other
            // host the action does nothing.
            if (!(h.getStore() instanceof NetworkTunnelStore)) {
                return;
            }

            // Assumes the hypervisor host is also a ShellStore; the cast throws if it is not.
            var control = ((ShellStore) store.getHypervisorHost().getStore()).getOrStartSession();
            // Takes the first display number reported for this VMID, or null when none is
            // configured.
            var display = ProxmoxCli.getVncDisplay(control, store.getVmid())
                    .stream()
                    .boxed()
                    .findFirst()
                    .orElse(null);
            // Saved before the null check, so a VM with no display has a null display recorded
            // instead of a stale one.
            store.setState(
                    ((ProxmoxVmStoreState) store.getState()).toBuilder().vncDisplay(display).build());
            if (display == null) {
                // Displays already taken by other VMs of the same installation
                var used = DataStorage.get().getStoreChildren(store.getInstall().get()).stream()
                        .map(dataStoreEntry -> {
                            if (!(dataStoreEntry.getStore() instanceof ProxmoxVmStore vs)) {
                                return null;
                            }

                            if (vs.getState().getVncDisplay() == null) {
                                return null;
                            }

                            // The cast fixes the entry's type so the map below is typed by store
                            // and display number.
                            return (Map.Entry<ProxmoxVmStore, Integer>)
                                    Map.entry(vs, vs.getState().getVncDisplay());
                        })
                        .filter(proxy -> proxy != null)
                        .collect(Collectors.toMap(p -> p.getKey(), p -> p.getValue(), (first, second) -> second));
                // Searches from 99 down to 1 and takes the first number no other VM uses; for
                // example, if 99 and 98 are taken, 97 is chosen.
                var possible =
                        IntStream.iterate(99, i -> i > 0, i -> i - 1).filter(i -> !used.containsValue(i)).findFirst();
                // When all 99 numbers are in use, no display is assigned and no tunnel is created.
                if (possible.isEmpty()) {
                    return;
                }

                // Asking for confirmation comes after a free number is found, so the user is only
                // asked when the change can actually be made.
                if (!confirm()) {
                    return;
                }

                var port = possible.getAsInt();
                // The running flag is read before the VM is stopped, so the VM is started again
                // only if it was running beforehand.
                var running = Boolean.TRUE.equals(store.getState().getRunning());
                ProxmoxCli.setVncDisplay(control, store.getVmid(), port);
                display = port;
                store.setState(
                        ((ProxmoxVmStoreState) store.getState()).toBuilder().vncDisplay(display).build());
                // The VM is stopped, and started again only if it was running, so the VM picks up
                // the new display setting.
                store.stop();
                if (running) {
                    store.start();
                }
            }

            // A VNC display N listens on TCP port 5900 + N, so display 97 gives port 5997.
            var vnc = TunnelVncStore.builder()
                    .tunnelHost(h.asNeeded())
                    .system(ref.asNeeded())
                    .port(5900 + display)
                    .identity(IdentityValue.none())
                    .build();
            // Registered under the name "VNC"; the call adds the store only when the storage does
            // not already hold it.
            DataStorage.get().addStoreIfNotPresent("VNC", vnc);
        }

        /**
         * Returns true only when the OK button was pressed; the docs button or closing the dialog
         * leaves the result false.
         */
        private boolean confirm() {
            var r = new SimpleBooleanProperty();
            var modal = ModalOverlay.of("proxmoxVncConfirmTitle", AppDialog.dialogTextKey("proxmoxVncConfirmContent"));
            modal.addButton(new ModalButton(
                    "docs", () -> Hyperlinks.open("https://pve.proxmox.com/wiki/VNC_Client_Access"), false, false));
            modal.addButton(ModalButton.ok(() -> r.set(true)));
            modal.showAndWait();
            return r.get();
        }
    }
}
