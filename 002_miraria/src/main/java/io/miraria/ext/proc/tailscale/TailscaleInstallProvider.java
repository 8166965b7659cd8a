/*
 * Provides the group entry for a local Tailscale install. It needs the Tailscale webtop app and
 * points help to the Tailscale documentation. Its only information badge is the Tailscale version,
 * which it reads from the install store's state.
 */
package io.miraria.ext.proc.tailscale;

import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.webtop.WebtopApp;

import java.util.List;

public final class TailscaleInstallProvider implements DataStoreProvider {

    @Override
    public WebtopApp getRequiredWebtopApp(DataStoreEntry ref) {
        return WebtopApp.TAILSCALE;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.TAILSCALE;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        // The GROUP category makes this entry a container for the account children listed by
        // TailscaleInstallStore.
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        // The section's store is assumed to be a TailscaleInstallStore; any other store type
        // throws here.
        var store = (TailscaleInstallStore) section.getEntry().getStore();
        var s = store.getState();
        // The version is written into state by TailscaleInstallStore.listChildren, so this badge
        // shows the value from the last child refresh.
        return StoreEntryInformation.of(StoreEntryBadge.ofSuccess(s.getTailscaleVersion()));
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:tailscale_icon.svg";
    }

    @Override
    public String getId() {
        return "tailscaleInstall";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(TailscaleInstallStore.class);
    }
}
