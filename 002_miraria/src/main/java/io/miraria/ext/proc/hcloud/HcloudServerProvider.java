/*
 * Describes hcloud server entries for the hub: it ties HcloudServerStore to its id, help link and
 * license feature, and offers no extra store options. It hides entries that are not running when
 * their parent context does not ask for them, and adds a running-state badge and a dynamic-address
 * badge to the entry's extra information.
 */
package io.miraria.ext.proc.hcloud;

import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.SystemState;
import io.miraria.app.ext.DataStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.ext.proc.cloud.CloudHostSshStore;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;
import io.miraria.ext.proc.cloud.CloudSshHostProvider;

import java.util.List;

public final class HcloudServerProvider extends CloudSshHostProvider {

    @Override
    protected LicensedFeature getLicensedFeature() {
        return LicenseProvider.get().getFeature("hcloud");
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.HCLOUD;
    }

    @Override
    public String getId() {
        return "hcloudServer";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(HcloudServerStore.class);
    }

    @Override
    protected OptionsBuilder buildStoreOptions(DataStore store) {
        return new OptionsBuilder();
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper w) {
        // The entry's store must be an HcloudServerStore, and any other store type makes this cast
        // throw ClassCastException.
        var n = (HcloudServerStore) w.getEntry().getStore().asNeeded();
        CloudHostSshStore<?, ?> server = n;
        // Example: a server in state "off" whose HcloudContextStore parent has showNonRunning
        // false is hidden. With no parent, or with that flag true, it is shown.
        if (!"running".equals(n.getState().getState())
                && server.getParent() != null
                && !((HcloudContextStore) server.getParent().getStore()).getState().isShowNonRunning()) {
            return false;
        }

        return true;
    }

    @Override
    public StoreEntryInformation buildAdditionalInformation(StoreSection w, SystemState systemState) {
        var base = super.buildAdditionalInformation(w, systemState);
        // The system state passed in must be a CloudHostSshStoreState, and both badges read from
        // it.
        var cast = (CloudHostSshStoreState) systemState;
        return base.append(StoreEntryInformation.of(
                StoreEntryBadge.ofRunningState(cast.getState(), "Running", "Off"),
                StoreEntryBadge.ofDynamicAddress(cast.getAddress())));
    }
}
