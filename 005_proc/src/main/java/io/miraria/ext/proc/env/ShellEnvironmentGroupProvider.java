/*
 * Registers ShellEnvironmentGroupStore under the id "shellEnvironmentGroup" as a store of the
 * group usage category, displayed beneath the shell store it names as parent.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

public final class ShellEnvironmentGroupProvider implements DataStoreProvider {

    @Override
    public String getId() {
        return "shellEnvironmentGroup";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(ShellEnvironmentGroupStore.class);
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        // The entry is taken to hold a ShellEnvironmentGroupStore, the only class this provider
        // lists, and its parent reference becomes the display parent.
        ShellEnvironmentGroupStore group = store.getStore().asNeeded();
        return group.getParent();
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }
}
