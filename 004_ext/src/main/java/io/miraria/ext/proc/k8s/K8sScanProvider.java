/*
 * Offers a Kubernetes cluster scan for a host, and when it runs, adds a K8sCmdStore entry under
 * that host and refreshes that entry's children.
 */
package io.miraria.ext.proc.k8s;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

import lombok.SneakyThrows;

public class K8sScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry host, ShellControl parent) throws Exception {
        // The opportunity name is the same either way; only the flag differs, false when
        // isAvailable holds and true otherwise.
        if (new KubectlCommandView(parent).isAvailable()) {
            return new ScanOpportunity("k8sClusters", false);
        }

        return new ScanOpportunity("k8sClusters", true);
    }

    @Override
    @SneakyThrows
    public void scan(DataStoreEntry host, ShellControl parent) {
        // The entry returned here is refreshed right away, so its clusters are loaded as part of
        // the scan.
        var e = DataStorage.get()
                .addStoreIfNotPresent(
                        host, "Kubernetes clusters", K8sCmdStore.builder().host(host.ref()).build());
        try {
            DataStorage.get().refreshChildrenOrThrow(e);
        } catch (ProcessOutputException ex) {
            // No current context set
            if (ex.getOutput().contains("current-context is not set")) {
                // A host without a current context ends the scan without error, keeping the added
                // entry; any other output error is rethrown.
                return;
            }

            throw ex;
        }
    }
}
