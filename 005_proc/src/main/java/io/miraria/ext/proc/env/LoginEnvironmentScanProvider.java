/*
 * Offers, during a host scan, to add a "Custom Login Env" shell environment store for that host.
 * create withholds the offer by returning null once an equal store is already present in storage.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public final class LoginEnvironmentScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry host, ShellControl sc) {
        var store = ShellEnvironmentStore.builder().host(host.ref()).build();
        var present = DataStorage.get().getStoreEntryIfPresent(store, false).isPresent();
        if (present) {
            return null;
        }

        return new ScanOpportunity("proc.loginEnvironmentScan", false);
    }

    @Override
    public void scan(DataStoreEntry host, ShellControl sc) {
        var store = ShellEnvironmentStore.builder().host(host.ref()).build();
        // The store is built the same way as in create, and addStoreIfNotPresent keeps a repeated
        // scan from adding a second copy.
        DataStorage.get().addStoreIfNotPresent(host, "Custom Login Env", store);
    }
}
