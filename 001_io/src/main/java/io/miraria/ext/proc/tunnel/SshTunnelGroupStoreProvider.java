/*
 * Registers the group store class under a fixed id, marks it as a group, and shows each group
 * entry beneath the entry its parent reference resolves to.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;

public final class SshTunnelGroupStoreProvider implements DataStoreProvider {

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        // The display parent is the entry behind the group's parent reference, which places the
        // group under the host it was made for.
        var group = entry.getStore().<SshTunnelGroupStore>asNeeded();
        return group.getParent().get();
    }

    @Override
    public String getId() {
        return "sshTunnelGroup";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SshTunnelGroupStore.class);
    }
}
