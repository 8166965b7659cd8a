/*
 * Offers and runs an RDP discovery scan on Windows systems reached through a tunnel-capable host
 * store. create offers the scan only if all of these hold: the shell is Windows, the entry is a
 * HostAddressTunnelStore, no RDP tunnel entry already targets it, and netstat is available. scan
 * then checks whether port 3389 is listening. If so, it adds an RDP tunnel entry under the host
 * and an Explorer desktop app that runs through that tunnel.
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
    public ScanOpportunity create(DataStoreEntry entry, ShellControl pc) throws Exception {
        if (pc.getOsType() != OsType.WINDOWS) {
            return null;
        }

        if (!(entry.getStore() instanceof HostAddressTunnelStore)) {
            return null;
        }

        // An existing tunnel for this same entry suppresses the offer, so scanning twice does not
        // create duplicates.
        var added = DataStorage.get().getStoreEntries().stream().anyMatch(dataStoreEntry -> {
            return dataStoreEntry.getStore() instanceof RdpTunnelStore rdpTunnelStore
                    && entry.ref().equals(rdpTunnelStore.getTunnelHost());
        });
        if (added) {
            return null;
        }

        // scan relies on netstat through RdpSessionHelper, so without it no scan is offered.
        var netstat = pc.view().findProgram("netstat");
        if (netstat.isEmpty()) {
            return null;
        }

        return new ScanOpportunity("rdpScan", false);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl pc) throws Exception {
        var listening = RdpSessionHelper.isPortListening(pc, 3389);
        if (!listening) {
            return;
        }

        var tunnel = RdpTunnelStore.builder().tunnelHost(entry.ref()).port(3389).build();
        // The entry returned here becomes the desktop for the Explorer app, which links the app to
        // this tunnel.
        var tunnelEntry = DataStorage.get().addStoreIfNotPresent(entry, "RDP tunnel", tunnel);

        if (pc.getOsType() == OsType.WINDOWS) {
            var explorerStore = DesktopApplicationStore.builder()
                    .desktop(tunnelEntry.ref())
                    .path("explorer.exe")
                    .build();
            DataStorage.get().addStoreIfNotPresent(entry, "Explorer", explorerStore);
        }
    }
}
