/*
 * Detects whether a remote shell runs inside a webtop container and, when scanned, registers a
 * webtop entry plus a service for it. create offers the scan unconditionally when there is no
 * shell, never for a local shell, and for a remote one only when a marker file exists. scan adds
 * nothing if an equal webtop store already exists. Otherwise it adds one, then either refreshes
 * the display parent's services or adds a custom HTTP service on remote port 3000 tunneled to
 * localhost.
 */
package io.miraria.ext.proc.webtop;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.FilePath;
import io.miraria.ext.base.service.CustomServiceStore;
import io.miraria.ext.base.service.FixedServiceCreatorStore;
import io.miraria.ext.base.service.ServiceProtocolType;
import io.miraria.ext.base.service.ServiceRefreshHubProvider;

public final class WebtopScanProvider extends ScanProvider {

    public WebtopScanProvider() {}

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) throws Exception {
        if (sc == null) {
            return new ScanOpportunity("webtop", false, null);
        }

        if (sc.isLocal()) {
            return null;
        }

        // Either marker path is enough to treat the system as a webtop.
        var isWebtop = sc.view().fileExists(FilePath.of("/kclient")) || sc.view().fileExists(FilePath.of("/defaults/startwm_wayland.sh"));
        if (isWebtop) {
            return new ScanOpportunity("webtop", false, null);
        }

        return null;
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) {
        // Compares against a freshly built store for the same host, so scanning the same entry
        // again adds nothing.
        var exists = DataStorage.get().getStoreEntries().stream()
                .anyMatch(e -> e.getStore() != null
                        && e.getStore().equals(WebtopStore.builder().host(entry.ref()).build()));
        if (exists) {
            return;
        }

        var ref = DataStorage.get().addStoreIfNotPresent(entry, "Webtop", WebtopStore.builder()
                .host(entry.ref())
                .build());

        // Check if a display parent was added
        // If that is the case, we can refresh the hub to add a service under it
        // Otherwise just add a service manually
        var parent = DataStorage.get().getDefaultDisplayParent(ref).orElseThrow().ref();
        if (parent.getStore() instanceof FixedServiceCreatorStore) {
            // A parent that creates fixed services gets its service list refreshed synchronously
            // instead of receiving a manual service.
            var action = ServiceRefreshHubProvider.Action.builder().ref(parent.asNeeded()).build();
            action.executeSync();
        } else {
            DataStorage.get()
                    .addStoreIfNotPresent(
                            entry,
                            "Service",
                            CustomServiceStore.builder()
                                    .host(entry.ref())
                                    .serviceProtocolType(
                                            ServiceProtocolType.Http.builder().build())
                                    .tunnelToLocalhost(true)
                                    .remotePort(3000)
                                    .build());
        }
    }
}
