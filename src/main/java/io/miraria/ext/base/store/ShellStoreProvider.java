/*
 * Defaults for providers of shell stores: they are categorised as shell usage and show their state
 * through a component built from the entry wrapper's shell state.
 */
package io.miraria.ext.base.store;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.SystemStateComp;

public interface ShellStoreProvider extends DataStoreProvider {

    @Override
    default DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.SHELL;
    }

    @Override
    default BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper wrapper) {
        return new SystemStateComp(SystemStateComp.State.shellState(wrapper));
    }
}
