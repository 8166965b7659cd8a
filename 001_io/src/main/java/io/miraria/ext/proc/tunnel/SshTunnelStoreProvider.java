/*
 * Shared provider logic for SSH tunnel stores, placed in the tunnel category for both creation and
 * usage. It launches a tunnel by starting its session, makes it searchable by its host's address,
 * and puts it under a synthetic group entry made from its host. It also renders a localised status
 * line that refreshes when the entry cache or the active language changes. Subclasses supply the
 * tunnel-specific description.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FailableRunnable;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;

public abstract class SshTunnelStoreProvider implements SingletonSessionStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.TUNNELS;
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        var tunnel = entry.getStore().<SshTunnelStore>asNeeded();
        // A null result means there is nothing to launch because the session already runs;
        // otherwise the returned action starts the session only when invoked.
        if (tunnel.isSessionRunning()) {
            return null;
        }

        return () -> {
            tunnel.startSessionIfNeeded();
        };
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var tunnel = store.<SshTunnelStore>asNeeded();
        // The only search term is the value of the tunnel host's address.
        var host = tunnel.getHost().getStore().getTunnelHostName().get();
        return List.of(host);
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
        var tunnel = entry.getStore().<SshTunnelStore>asNeeded();
        // The group store's parent is the tunnel's host reference, and the synthetic entry is
        // requested under the host entry with the fixed name "SSH Tunnels".
        var category = SshTunnelGroupStore.builder().parent(tunnel.getHost().asNeeded()).build();
        return DataStorage.get()
                .getOrCreateNewSyntheticEntry(tunnel.getHost().get(), "SSH Tunnels", category);
    }

    @Override
    public void reset() {
        SingletonSessionStoreProvider.super.reset();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return Bindings.createStringBinding(
                () -> {
                    var tunnel = section.getWrapper().getEntry().getStore().<SshTunnelStore>asNeeded();
                    var info = getTunnelInformation(tunnel);
                    // A running session shows as active, an enabled but not yet running session
                    // shows as starting, and anything else as inactive; this state follows the
                    // subclass's tunnel information in the formatted line.
                    var running = tunnel.isSessionRunning()
                            ? AppI18n.get("active")
                            : tunnel.isSessionEnabled() ? AppI18n.get("starting") : AppI18n.get("inactive");
                    return new StoreStateFormat(List.of(), info, running).format();
                },
                section.getWrapper().getCache(), AppI18n.activeLanguage());
    }

    protected abstract String getTunnelInformation(SshTunnelStore tunnel);
}
