/*
 * Registers the group store that collects tunnel entries under one host, and places each group in
 * the tree beneath the host entry its store references.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;

import java.util.List;

public final class SshTunnelGroupProvider implements DataStoreProvider {

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public String getId() {
        return "sshTunnelGroup";
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry entry) {
        var store = entry.getStore().<SshTunnelGroupStore>asNeeded();
        // The display parent is the host reference that the tunnel provider passes in when it
        // builds the group store.
        return store.getParent();
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SshTunnelGroupStore.class);
    }
}
