/*
 * Registers the "hcloudServer" provider for HcloudServerStore on top of the shared cloud SSH host
 * provider, adding no connection options of its own. It turns the server's state string into a
 * success or failure indicator, hides entries that are not running unless the parent context opts
 * in, and ties the feature to the "hcloud" license.
 */
package io.miraria.ext.proc.hcloud;

import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.ext.proc.cloud.CloudSshHostProvider;

import java.util.List;

public final class HcloudServerProvider extends CloudSshHostProvider {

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
    protected OptionsBuilder buildConnectionOptions(DataStore store) {
        return new OptionsBuilder();
    }

    @Override
    protected SystemStateComp.State mapState(String state) {
        // Only the exact, case-sensitive string "running" counts as success, so both "off" and
        // "Running" map to FAILURE.
        return state.equals("running") ? SystemStateComp.State.SUCCESS : SystemStateComp.State.FAILURE;
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper entry) {
        HcloudServerStore store = entry.getEntry().getStore().asNeeded();
        var state = store.getState();
        // A null running flag fails this test just as false does, so a server whose state is
        // unknown is hidden unless the parent's showNonRunning setting is on.
        if (!Boolean.TRUE.equals(state.getRunning())) {
            if (!store.getParent().getStore().getState().isShowNonRunning()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected LicensedFeature getLicensedFeature() {
        return LicenseProvider.get().getFeature("hcloud");
    }
}
