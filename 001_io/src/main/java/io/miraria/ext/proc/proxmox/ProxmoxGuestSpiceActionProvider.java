/*
 * Adds a hub action for container and VM entries that opens a SPICE session. It queries a SPICE
 * config through the install host's shell and writes it to a temporary .vv file, then passes that
 * file with the entry to the external SPICE client. requiresValidStore returns false, so
 * incomplete entries can also offer the action.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.spice.ExternalSpiceClient;
import io.miraria.app.spice.SpiceLaunchConfig;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.base.host.HostAddressStore;

import java.nio.file.Files;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public class ProxmoxGuestSpiceActionProvider implements HubLeafProvider<ProxmoxContainerStoreBase<?>> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ProxmoxContainerStoreBase<?>> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public boolean requiresValidStore() {
        return false;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ProxmoxContainerStoreBase<?>> store) {
        return AppI18n.observable("openSpiceSession");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ProxmoxContainerStoreBase<?>> store) {
        return new LabelGraphic.IconGraphic("mdi2m-monitor");
    }

    @Override
    public Class<?> getApplicableClass() {
        return ProxmoxContainerStoreBase.class;
    }

    @Override
    public String getId() {
        return "openProxmoxSpiceSession";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<ProxmoxContainerStoreBase<?>> {

        @Override
        public void executeImpl() throws Exception {
            // The install's host store must be a ShellStore for the session cast. isVm tells
            // ProxmoxCli whether the target is a ProxmoxVmStore or a container.
            var target = ref.getStore();
            var connection = ((ShellStore) target.getInstall().getStore().getHost().getStore()).getOrStartSession();
            var isVm = target instanceof ProxmoxVmStore;
            var config = ProxmoxCli.querySpiceConfig(connection, target.getVmid(), isVm);
            // We need to correct the address if a host address is used
            var host = target.getInstall().getStore().getHost();
            if (host.getStore() instanceof HostAddressStore s) {
                config = config.replace("http://pve.local", "http://" + s.getHostAddress().get());
            }
            // The file gets a "pve-spice" prefix and the ".vv" suffix in the default temporary
            // directory. Its path, together with the entry, goes into the launch config.
            var tempFile = Files.createTempFile("pve-spice", ".vv");
            Files.writeString(tempFile, config);
            ExternalSpiceClient.launchClient(new SpiceLaunchConfig(ref.get(), tempFile));
        }

        @Override
        protected void checkLicense() {
            ref.getStore().getInstall().getStore().checkLicenseRequirement();
        }
    }
}
