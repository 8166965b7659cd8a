/*
 * Registers the group store kind that collects shell environments, under the id
 * shellEnvironmentGroup with the shell environment icon. getDisplayParent places each group under
 * the entry of the shell connection it references, so environments appear beneath their host.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;

public final class ShellEnvironmentGroupProvider implements DataStoreProvider {

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // asNeeded casts to the group type, the only store class this provider lists.
        var asGroup = store.getStore().<ShellEnvironmentGroupStore>asNeeded();
        return asGroup.getParent().get();
    }

    @Override
    public String getId() {
        return "shellEnvironmentGroup";
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:shellEnvironment_icon.svg";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(
                ShellEnvironmentGroupStore.class
        );
    }
}
