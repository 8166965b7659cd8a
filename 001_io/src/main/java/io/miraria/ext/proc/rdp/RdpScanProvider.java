/*
 * Finds RDP listeners on Windows hosts reachable through a host address tunnel store and adds
 * matching entries. create decides whether a scan is offered, and scan then checks whether the
 * standard RDP port is listening before adding an RDP tunnel entry and an Explorer application on
 * it.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.host.HostAddressTunnelStore;

public final class RdpScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl shellControl) throws Exception {
        // Scanning is offered only for Windows systems.
        if (shellControl.getOsType() != OsType.WINDOWS) {
            return null;
        }

        if (!(entry.getStore() instanceof HostAddressTunnelStore)) {
            return null;
        }

        // No scan is offered when any existing RdpTunnelStore already tunnels to this host, which
        // avoids creating duplicate entries.
        if (DataStorage.get().getStoreEntries().stream().anyMatch(dataStoreEntry -> {
            var s = dataStoreEntry.getStore();
            if (s instanceof RdpTunnelStore tunnelStore) {
                return entry.ref().equals(tunnelStore.getTunnelHost());
            }

            return false;
        })) {
            return null;
        }

        // The netstat program must be found on the host, otherwise the scan is not offered.
        if (shellControl.view().findProgram("netstat").isEmpty()) {
            return null;
        }

        // The offer is identified by the key "rdpScan".
        return new ScanOpportunity("rdpScan", false);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl shellControl) throws Exception {
        int port = 3389;
        var listens = RdpAllowListSetup.isPortListening(shellControl, 3389);
        if (!listens) {
            return;
        }

        var rdp = RdpTunnelStore.builder()
                .tunnelHost(entry.ref())
                .port(port)
                .build();
        // addStoreIfNotPresent places the tunnel under the scanned entry with the name "RDP
        // tunnel".
        var rdpEntry = DataStorage.get().addStoreIfNotPresent(entry, "RDP tunnel", rdp);

        if (shellControl.getOsType() == OsType.WINDOWS) {
            // The Explorer application is bound to the newly added tunnel entry, so it opens
            // through that RDP connection.
            var app = DesktopApplicationStore.builder()
                    .desktop(rdpEntry.ref())
                    .path("explorer.exe")
                    .build();
            DataStorage.get().addStoreIfNotPresent(entry, "Explorer", app);
        }
    }
}
