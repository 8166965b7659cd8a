/*
 * Registers the NetBird installation as a group-category data store under the id netbirdInstall,
 * tied to NetbirdInstallStore, the NetBird webtop app and the NetBird help link. Its entry summary
 * is a single success badge showing the installed version read from the store's state.
 */
package io.miraria.ext.proc.netbird;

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

public final class NetbirdInstallProvider implements DataStoreProvider {

    @Override
    public String getId() {
        return "netbirdInstall";
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.NETBIRD;
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(NetbirdInstallStore.class);
    }

    @Override
    public WebtopApp getRequiredWebtopApp(DataStoreEntry entry) {
        return WebtopApp.NETBIRD;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection sec) {
        // The cast relies on the section's entry holding a NetbirdInstallStore, the only class
        // this provider registers. The badge shows whatever version string the state holds at that
        // moment.
        var store = (NetbirdInstallStore) sec.getEntry().getStore();
        var s = store.getState();
        return StoreEntryInformation.of(StoreEntryBadge.ofSuccess(s.getNetbirdVersion()));
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:netbird_icon.svg";
    }
}
