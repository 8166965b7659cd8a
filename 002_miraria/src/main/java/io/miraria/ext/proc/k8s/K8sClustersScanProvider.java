/*
 * Offers a Kubernetes cluster scan on a host shell. When the scan runs, it files a "Kubernetes
 * clusters" store under the scanned entry and refreshes that store's children so the clusters get
 * listed.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

public final class K8sClustersScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl shellControl) throws Exception {
        // The flag passed here is true exactly when the kubectl command view reports no support on
        // this shell.
        return new ScanOpportunity("k8sClusters", !new KubectlCommandView(shellControl).isSupported());
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl shellControl) throws Exception {
        var clustersEntry = DataStorage.get()
                .addStoreIfNotPresent(
                        entry,
                        "Kubernetes clusters",
                        K8sCmdStore.builder().host(entry.ref()).build());
        DataStorage.get().refreshChildrenOrThrow(clustersEntry);
    }
}
