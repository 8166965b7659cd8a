/*
 * Adds a hub action on libvirt domains that opens a SPICE viewer. Running the action reads the
 * domain XML through the hypervisor's command view and extracts the SPICE port. It then writes a
 * virt-viewer config with the host address and that port to a temp file and hands the file to the
 * external SPICE client. The action is tied to the "libvirt" licensed feature.
 */
package io.miraria.ext.proc.virsh;

import io.miraria.app.hub.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.spice.ExternalSpiceClient;
import io.miraria.app.spice.SpiceLaunchConfig;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.store.HostAddressStore;

import java.nio.file.Files;
import java.util.regex.Pattern;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class VirshDomainSpiceActionProvider implements HubLeafProvider<VirshDomainStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<VirshDomainStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<VirshDomainStore> ref) {
        return AppI18n.observable("addVnc");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<VirshDomainStore> ref) {
        return new LabelGraphic.IconGraphic("mdi2m-monitor");
    }

    @Override
    public Class<VirshDomainStore> getApplicableClass() {
        return VirshDomainStore.class;
    }

    @Override
    public String getId() {
        return "virshDomainSpice";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<VirshDomainStore> {

        /**
         * Returns without launching anything when the hypervisor host has no address store or no
         * SPICE graphics element is found.
         */
        @Override
        public void executeImpl() throws Exception {
            var store = ref.getStore();
            var hostStore = store.getHypervisorHost().getStore();
            if (!(hostStore instanceof HostAddressStore hostAddressStore)) {
                return;
            }

            var cli = store.getHypervisor().getStore().commandView();
            // The pattern needs exactly this attribute order and single quotes. For example,
            // "<graphics type='spice' port='5900'" yields group 1 = "5900". A negative port such
            // as -1 does not match \d+.
            var out = Pattern.compile("<graphics type='spice' port='(\\d+)'").matcher(cli.dumpDomainXml(store.getName()));
            if (!out.find()) {
                return;
            }

            // The text block's common indentation is stripped, so the file starts with the
            // [virt-viewer] section header at column zero.
            var config =
                    """
                  [virt-viewer]
                  type=spice
                  host=%s
                  port=%s
                  """
                            .formatted(hostAddressStore.getHostAddress().get(), out.group(1));
            var configFile = Files.createTempFile("virsh-spice", ".vv");
            Files.writeString(configFile, config);

            // The client is given the entry and the path of the config file just written.
            ExternalSpiceClient.launchClient(new SpiceLaunchConfig(ref.get(), configFile));
        }

        @Override
        public LicensedFeature getLicensedFeature() {
            return LicenseProvider.get().getFeature("libvirt");
        }
    }
}
