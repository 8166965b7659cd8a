/*
 * Decides whether a shell for a data store may create temporary scripts. Scripts are permitted
 * when there is no store, no storage or no registered entry. Otherwise they are permitted unless
 * the entry's effective category config sets dontAllowScripts to exactly true, so an unset value
 * also permits them.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.process.ShellSecurityPolicy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.ext.DataStore;

import lombok.Value;

@Value
public class SecurityPolicyUtil implements ShellSecurityPolicy {

    public static SecurityPolicyUtil forStore(DataStore store) {
        if (store == null || DataStorage.get() == null) {
            return new SecurityPolicyUtil(true);
        }

        var storeEntry = DataStorage.get().getStoreEntryIfPresent(store, true);
        if (storeEntry.isEmpty()) {
            return new SecurityPolicyUtil(true);
        }

        var config = DataStorage.get().getEffectiveCategoryConfig(storeEntry.get());
        return new SecurityPolicyUtil(!Boolean.TRUE.equals(config.getDontAllowScripts()));
    }

    boolean permitScripts;

    @Override
    public boolean permitTempScriptCreation() {
        return permitScripts;
    }

    @Override
    public String toString() {
        return "StoreShellSecurityPolicy(permitScripts=" + permitScripts + ")";
    }
}
