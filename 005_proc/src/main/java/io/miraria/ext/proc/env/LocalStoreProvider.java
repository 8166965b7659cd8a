/*
 * Describes the built-in local machine store. Its icon and summary both follow the local shell
 * dialect in effect at the time of the call, a new entry in any category is a fresh LocalStore,
 * and it is never shareable.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.LocalStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.ShellDialectChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.List;

public final class LocalStoreProvider implements ShellStoreProvider {

    @Override
    public String getId() {
        return "local";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(LocalStore.class);
    }

    @Override
    public boolean isShareable(DataStoreEntry store) {
        return false;
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // The dialect is looked up on every call rather than stored, so the icon follows any
        // change in the effective local dialect.
        return ShellDialectChoiceComp.getImageName(ProcessControlProvider.get().getEffectiveLocalDialect());
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        return new LocalStore();
    }

    @Override
    public String summaryString(StoreEntryWrapper wrapper) {
        var d = ProcessControlProvider.get().getEffectiveLocalDialect();
        // The summary holds only the dialect's display name and nothing from the entry itself.
        return d.getDisplayName();
    }
}
