/*
 * Offers an "open SPICE session" action for any guest store, including stores that are not valid.
 * It asks the install's host for a SPICE config, with a flag telling VMs apart from containers.
 * When the host exposes an address, that address replaces a fixed placeholder in the config. The
 * config is written to a temporary .vv file, which is passed with the entry to an external SPICE
 * client.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.spice.ExternalSpiceClient;
import io.miraria.app.spice.SpiceLaunchConfig;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.HostAddressStore;

import java.nio.file.Files;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public class ProxmoxGuestSpiceActionProvider implements HubLeafProvider<ProxmoxGuestStore<?>> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxGuestStore<?>> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public boolean requiresValidStore() {
        // Returning false lets the action appear and run even when the store is not valid.
        return false;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxGuestStore<?>> store) {
        return AppI18n.observable("openSpiceSession");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxGuestStore<?>> store) {
        return new LabelGraphic.IconGraphic("mdi2m-monitor");
    }

    @Override
    public Class<?> getApplicableClass() {
        return ProxmoxGuestStore.class;
    }

    @Override
    public String getId() {
        return "openProxmoxSpiceSession";
    }

    @SuppressWarnings("HttpUrlsUsage")
    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<ProxmoxGuestStore<?>> {

        @Override
        public void executeImpl() throws Exception {
            // The session belongs to the install's host, not to the guest itself.
            var controller = ref.getStore().getInstall().getStore().getHost().getStore()
                    .getOrStartSession();
            // The flag is true only for ProxmoxVmStore; containers and any other guest types pass
            // false.
            var vm = ref.getStore() instanceof ProxmoxVmStore;
            var config = ProxmoxHelper.getSpiceConfig(controller, ref.getStore().getVmid(), vm);
            var host = ref.getStore().getInstall().getStore().getHost().getStore();
            if (host instanceof HostAddressStore tcpHost) {
                var hostAddress = tcpHost.getHostAddress().get();
                config = config.replace("http://pve.local", "http://" + hostAddress);
            }
            // The file name is built from the "pve-spice" prefix and the ".vv" suffix in the
            // default temp directory, and the config is written to it as text.
            var tempFile = Files.createTempFile("pve-spice", ".vv");
            Files.writeString(tempFile, config);
            ExternalSpiceClient.launchClient(new SpiceLaunchConfig(this.ref.get(), tempFile));
        }

        @Override
        protected void checkLicense() {
            var asInstall = ref.getStore().getInstall().getStore();
            asInstall.checkLicenseRequirement();
        }
    }
}
