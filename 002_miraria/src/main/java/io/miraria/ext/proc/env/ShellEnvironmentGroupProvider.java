/*
 * Store provider for ShellEnvironmentGroupStore, registered only for that class. It gives the
 * group GROUP usage, a fixed icon, and the count key "Shell", and it displays each group under the
 * parent shell connection recorded in the store.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.CountGroupStoreProvider;
import io.miraria.app.store.DataStore;
import io.miraria.app.store.DataStoreUsageCategory;

import java.util.List;

public final class ShellEnvironmentGroupProvider implements CountGroupStoreProvider {
    @Override
    public String getId() {
        return "shellEnvironmentGroup";
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:shellEnvironment_icon.svg";
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry store) {
        // asNeeded assumes the entry holds a ShellEnvironmentGroupStore, which holds because
        // getStoreClasses lists only that class.
        ShellEnvironmentGroupStore s = store.getStore().asNeeded();
        return s.getParent();
    }

    @Override
    public String getCountTranslationKey() {
        return "Shell";
    }

    @Override
    public boolean excludeNonCountable() {
        // Returns false, so this provider does not enable the exclusion of non-countable entries.
        return false;
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(ShellEnvironmentGroupStore.class);
    }
}
