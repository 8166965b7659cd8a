/*
 * Shared provider behaviour for SSH tunnel stores that run as one long-lived session each.
 * Launching a tunnel, and the autostart scan in init, go through
 * SshTunnelStore.startSessionIfNeeded. Each tunnel is placed under a per-host synthetic "SSH
 * Tunnels" group entry. The list entry shows a running state that follows the session flags and an
 * autostart toggle kept in the store's State. Subclasses supply the store classes and
 * describeTunnel, which builds the summary text.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.comp.base.DropdownComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.SingletonSessionStoreProvider;
import io.miraria.app.hub.comp.StoreEntryComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FailableRunnable;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;

public abstract class SshTunnelProvider implements SingletonSessionStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.TUNNELS;
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry store) {
        // Returns a deferred action. The store cast and the session start happen only when the
        // action is run, not when launch is called.
        return () -> {
            var s = (SshTunnelStore) store.getStore().asNeeded();
            s.startSessionIfNeeded();
        };
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var tn = (SshTunnelStore) store.asNeeded();
        // The host reference must point to a TunnelHost. Its tunnel host name is the only search
        // term for the tunnel.
        var conn = (TunnelHost) tn.getHost().getStore();
        return List.of(conn.getTunnelHostName());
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
    public DataStoreEntry getSyntheticParent(DataStoreEntry store) {
        var tunnelStore = (SshTunnelStore) store.getStore().asNeeded();
        // The group store refers back to the tunnel's host. getOrCreateNewSyntheticEntry either
        // reuses the existing "SSH Tunnels" entry under that host or creates a new one.
        var categoryStore = SshTunnelGroupStore.builder()
                .parent(tunnelStore.getHost().asNeeded())
                .build();
        return DataStorage.get()
                .getOrCreateNewSyntheticEntry(
                        tunnelStore.getHost().get(), "SSH Tunnels", categoryStore);
    }

    @Override
    public void init() {
        // The scan runs asynchronously, so init returns before any tunnel has started.
        ThreadHelper.runFailableAsync(() -> {
            for (DataStoreEntry entry : DataStorage.get().getStoreEntries()) {
                // Only entries whose store class equals one of this provider's classes exactly are
                // handled. Subclasses and entries with a null store are skipped.
                if (getStoreClasses().stream()
                        .noneMatch(c -> {
                            if (entry.getStore() != null && entry.getStore().getClass().equals(c)) {
                                return true;
                            }

                            return false;
                        })) {
                    continue;
                }

                // Entries that are not usable are skipped, so incomplete tunnels are never
                // auto-started.
                if (!entry.getValidity().isUsable()) {
                    continue;
                }

                var tn = (SshTunnelStore) entry.getStore().asNeeded();
                var state = (SshTunnelStore.State) tn.getState();
                // Autostart comes from the persisted State, which the toggle in customEntryComp
                // sets.
                if (state.isAutostart()) {
                    tn.startSessionIfNeeded();
                }
            }
        });
    }

    @Override
    public void reset() {
        SingletonSessionStoreProvider.super.reset();
    }

    protected abstract String describeTunnel(SshTunnelStore store);

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // The text is recomputed whenever the wrapper cache or the active language changes.
        return Bindings.createStringBinding(
                () -> {
                    var s = (SshTunnelStore)
                            sec.getWrapper().getEntry().getStore().asNeeded();
                    var k = describeTunnel(s);
                    // A running session shows as active. A session that is enabled but not running
                    // shows as starting, and anything else shows as inactive.
                    var state = s.isSessionRunning()
                            ? AppI18n.get("active")
                            : (s.isSessionEnabled() ? AppI18n.get("starting") : AppI18n.get("inactive"));
                    return new StoreStateFormat(null, k, state).format();
                },
                sec.getWrapper().getCache(),
                AppI18n.activeLanguage());
    }

    @Override
    public StoreEntryComp customEntryComp(StoreSection sec, boolean preferLarge) {
        var tunnel = (SshTunnelStore) sec.getWrapper().getEntry().getStore().asNeeded();
        var toggle = createToggleComp(sec);
        // The dropdown's only option is the autostart toggle, which starts from the current State
        // value.
        var optionsBox = new DropdownComp(List.of(new StoreToggleComp(
                "proc.autostart",
                null,
                sec,
                tunnel.getState().isAutostart(),
                b -> {
                    // The store is read again when the toggle fires instead of using the captured
                    // tunnel, so the change applies to whatever store the entry holds at that
                    // moment.
                    var t = (SshTunnelStore) sec.getWrapper().getEntry().getStore().asNeeded();
                    // State is immutable, so a modified copy is built and set as the new state.
                    var state = t.getState().toBuilder().autostart(b).build();
                    t.setState(state);
                })));
        return StoreEntryComp.create(
                sec, new HorizontalComp(List.of(toggle, optionsBox)).spacing(10), preferLarge);
    }
}
