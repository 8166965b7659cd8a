/*
 * Decides whether an AWS scan is offered for a shell and, when run, registers one AWS install
 * store under "AWS connections". The offer is only made for the local shell, and child entries are
 * refreshed only when the store needs no profile created first.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public final class AwsScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry input, ShellControl shellControl) throws Exception {
        if (!shellControl.isLocal()) {
            // Returning null means no scan opportunity exists for remote shells.
            return null;
        }

        var view = AwsCommandView.create(null);
        var id = "awsDeviceScan";
        // The second flag is true exactly when the AWS CLI view reports it is not installed.
        return new ScanOpportunity(id, !view.isInstalled(), "aws");
    }

    @Override
    public void scan(DataStoreEntry input, ShellControl shellControl) throws Exception {
        var c = AwsInstallStore.builder().build();
        var entry = DataStorage.get().addStoreIfNotPresent(input, "AWS connections", c);
        // While a profile still has to be created, the entry's children are left unrefreshed.
        if (!c.requiresProfileCreation()) {
            DataStorage.get().refreshChildren(entry);
        }
    }
}
