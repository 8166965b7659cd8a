/*
 * Registers the webtop store type under the id "webtop" and supplies its behaviour in the hub.
 * Launching first makes sure a session exists and then opens the container's web service. The host
 * entry serves as the display parent, and the information badge shows the version that the store's
 * session init recorded in its state.
 */
package io.miraria.ext.proc.webtop;

import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.store.VersionStoreState;
import io.miraria.core.FailableRunnable;

import java.util.List;

public final class WebtopStoreProvider implements DataStoreProvider {

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry store) {
        // The session is started before open so that the version state, and with it the executable
        // choice, is in place.
        return () -> {
            WebtopStore s = (WebtopStore) store.getStore();
            s.getOrStartSession();
            s.open();
        };
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        WebtopStore s = (WebtopStore) store.getStore();
        return s.getHost();
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.DESKTOP;
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        // The badge shows whatever version the last session init or startup failure left in the
        // state, and that value may be null.
        var store = (WebtopStore) section.getEntry().getStore().asNeeded();
        VersionStoreState state = store.getState();
        return StoreEntryInformation.of(StoreEntryBadge.ofSuccess(state.getVersion()));
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "logo/logo.png";
    }

    @Override
    public String getId() {
        return "webtop";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(WebtopStore.class);
    }
}
