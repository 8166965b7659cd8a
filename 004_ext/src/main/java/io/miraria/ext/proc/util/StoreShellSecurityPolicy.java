/*
 * Decides whether a shell opened for a given store may create temporary scripts. The decision
 * comes from the effective category configuration of the store's storage entry, and
 * permitTempScriptCreation only reports the stored flag.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.ext.DataStore;
import io.miraria.app.process.ShellSecurityPolicy;
import io.miraria.app.storage.DataStorage;

import lombok.Value;

@Value
public class StoreShellSecurityPolicy implements ShellSecurityPolicy {

    public static StoreShellSecurityPolicy forStore(DataStore store) {
        // With no store, no storage or no matching entry, scripts are permitted.
        if (store == null || DataStorage.get() == null) {
            return new StoreShellSecurityPolicy(true);
        }

        var entry = DataStorage.get().getStoreEntryIfPresent(store, true);
        if (entry.isEmpty()) {
            return new StoreShellSecurityPolicy(true);
        }

        var config = DataStorage.get().getEffectiveCategoryConfig(entry.get());
        // Only an explicit TRUE for the don't-allow-scripts setting forbids scripts; null or FALSE
        // permits them.
        return new StoreShellSecurityPolicy(!Boolean.TRUE.equals(config.getDontAllowScripts()));
    }

    boolean permitScripts;

    @Override
    public boolean permitTempScriptCreation() {
        return permitScripts;
    }
}
