/*
 * Decides whether temporary scripts may be created for a shell tied to a store, based on the
 * store's effective category configuration. Scripts are permitted unless that configuration
 * explicitly disallows them.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.ext.DataStore;
import io.miraria.app.process.ShellSecurityPolicy;
import io.miraria.app.storage.DataStorage;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@EqualsAndHashCode
@ToString
@Getter
public final class StoreShellSecurityPolicy implements ShellSecurityPolicy {

    private final boolean permitScripts;

    /**
     * Scripts are permitted when there is no store, no storage instance or no stored entry for the
     * store.
     */
    public static StoreShellSecurityPolicy forStore(DataStore store) {
        if (store == null || DataStorage.get() == null) {
            return new StoreShellSecurityPolicy(true);
        }

        var storeEntry = DataStorage.get().getStoreEntryIfPresent(store, true);
        if (storeEntry.isEmpty()) {
            return new StoreShellSecurityPolicy(true);
        }

        var config = DataStorage.get().getEffectiveCategoryConfig(storeEntry.get());
        // Only a dontAllowScripts value of TRUE forbids scripts; null or FALSE permits them.
        return new StoreShellSecurityPolicy(!Boolean.TRUE.equals(config.getDontAllowScripts()));
    }

    @Override
    public boolean permitTempScriptCreation() {
        return permitScripts;
    }
}
