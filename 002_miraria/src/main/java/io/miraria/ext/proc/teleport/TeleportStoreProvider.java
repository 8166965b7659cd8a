/*
 * Registers the `tsh` install store with the hub: it names the one store class, its id, icon, help
 * link and required webtop app, and marks it as a group. The information line shows a license
 * badge and the `tsh` version that is kept in the store state.
 */
package io.miraria.ext.proc.teleport;

import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.webtop.WebtopApp;

import java.util.List;

public class TeleportStoreProvider implements DataStoreProvider {

    @Override
    public WebtopApp getRequiredWebtopApp(DataStoreEntry entry) {
        return WebtopApp.TELEPORT;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.TELEPORT;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        // The cast holds because `getStoreClasses` lists only `TshInstallStore`.
        var store = (TshInstallStore) section.getEntry().getStore();
        var state = store.getState();
        // The version comes from the state that `listChildren` fills, so it can be null before the
        // first refresh.
        return StoreEntryInformation.of(StoreEntryBadge.ofLicense(LicenseProvider.get().getFeature("teleport")),
                StoreEntryBadge.ofSuccess(state.getTshVersion()));
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:teleport_icon.png";
    }

    @Override
    public String getId() {
        return "tsh";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(TshInstallStore.class);
    }
}
