/*
 * Shared provider logic for SSH tunnel stores covering session launch, search terms, grouping
 * under a synthetic per-host parent, and a running-state badge placed before the subclass's
 * endpoint badges. Subclasses supply only createStoreInformation.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FailableRunnable;

import java.util.List;

public abstract class SshTunnelProvider implements SingletonSessionStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.TUNNELS;
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        var store = entry.getStore().<SshTunnelStore>asNeeded();
        // A null runnable is returned while the session runs, since there is nothing to launch,
        // and otherwise the returned action starts the session on demand.
        if (store.isSessionRunning()) {
            return null;
        }

        return () -> store.startSessionIfNeeded();
    }

    @Override
    public List<String> getSearchableTerms(DataStore s) {
        var store = s.<SshTunnelStore>asNeeded();
        // Precondition: the store has a host, because it is dereferenced here without a null
        // check.
        return List.of(store.getHost().getStore().getTunnelHostName().get());
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.TUNNEL;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.TUNNEL;
    }

    @Override
    public DataStoreEntry getSyntheticParent(DataStoreEntry entry) {
        var store = entry.getStore().<SshTunnelStore>asNeeded();
        if (store.getHost() == null) {
            // Tunnels without a host get no synthetic parent.
            return null;
        }

        var p =
                SshTunnelGroupStore.builder().parent(store.getHost().asNeeded()).build();
        // The get-or-create call receives the host entry, the fixed SSH Tunnels label and a group
        // store, so every tunnel of one host asks for the same synthetic parent.
        var synthetic = DataStorage.get()
                .getOrCreateNewSyntheticEntry(store.getHost().get(), "SSH Tunnels", p);
        return synthetic;
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection w) {
        var store = w.getWrapper().getEntry().getStore().<SshTunnelStore>asNeeded();
        var inf = createStoreInformation(store);
        // A running session shows active, one that is enabled but not yet running shows starting,
        // and any other shows inactive.
        var badge = store.isSessionRunning()
                ? AppI18n.get("active")
                : store.isSessionEnabled() ? AppI18n.get("starting") : AppI18n.get("inactive");
        var state = StoreEntryInformation.of(StoreEntryBadge.ofRunningState(
                badge, store.isSessionRunning(), !store.isSessionEnabled()));
        // The running-state badge comes first, followed by the subclass's endpoint badges.
        return state.append(inf);
    }

    protected abstract StoreEntryInformation createStoreInformation(SshTunnelStore store);
}
