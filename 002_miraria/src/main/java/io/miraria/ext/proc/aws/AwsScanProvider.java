/*
 * Offers and performs a scan that files an "AWS connections" entry under a parent entry. create
 * decides whether a scan is offered at all, and scan adds the install store and loads its
 * children.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public final class AwsScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry parent, ShellControl pc) throws Exception {
        // Only the local shell is scanned; returning null offers no scan for remote shells.
        if (!pc.isLocal()) {
            return null;
        }

        var view = AwsCommandView.create(null);
        // The flag passed is true exactly when the AWS command view reports no support.
        return new ScanOpportunity("awsDeviceScan", !view.isSupported(), "aws");
    }

    @Override
    public void scan(DataStoreEntry parent, ShellControl pc) throws Exception {
        var store = AwsInstallStore.builder().build();
        // The entry is added only if not already present under the parent.
        var entry = DataStorage.get().addStoreIfNotPresent(parent, "AWS connections", store);
        // Children are refreshed only when the store needs no profile to be created first.
        if (!store.requiresProfileCreation()) {
            DataStorage.get().refreshChildren(entry);
        }
    }
}
