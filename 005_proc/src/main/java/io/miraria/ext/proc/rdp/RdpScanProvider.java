/*
 * Offers a scan for SSH connections to Windows hosts that may be running RDP. create returns an
 * opportunity only when four things hold: the shell is Windows, the entry is an SSH store, no RDP
 * tunnel already uses that entry as its host, and netstat is on the PATH. scan then checks the
 * default RDP port with netstat. If the port is found, it adds an RDP tunnel entry and an Explorer
 * desktop application that runs through that tunnel.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.CommandSupport;
import io.miraria.core.OsType;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.proc.ssh.SshBaseStore;

public final class RdpScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl shellControl) throws Exception {
        // We can only scan on windows
        if (shellControl.getOsType() != OsType.WINDOWS) {
            return null;
        }

        if (!(entry.getStore() instanceof SshBaseStore<?>)) {
            return null;
        }

        // Skip if we already have an RDP tunnel with this SSH server
        var found = DataStorage.get().getStoreEntries().stream().anyMatch(dataStoreEntry -> {
            if (dataStoreEntry.getStore() instanceof RdpTunnelStore type) {
                return entry.ref().equals(type.getTunnelHost());
            }

            return false;
        });
        if (found) {
            return null;
        }

        // netstat must be on the PATH, because scan relies on RdpFileHelper.isPortListening.
        if (!CommandSupport.isInPath(shellControl, "netstat")) {
            return null;
        }

        return new ScanOpportunity("rdpScan", false);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl shellControl) throws Exception {
        var defaultRdpPort = 3389;

        // No entries are created when nothing shows on port 3389.
        var detected = RdpFileHelper.isPortListening(shellControl, defaultRdpPort);
        if (!detected) {
            return;
        }

        var tunnel = RdpTunnelStore.builder()
                .tunnelHost(entry.ref())
                .port(defaultRdpPort)
                .build();

        // The tunnel entry is kept because the Explorer store below refers to it as its desktop.
        var tunnelStore = DataStorage.get().addStoreIfNotPresent(entry, "RDP tunnel", tunnel);

        // Add explorer if on windows
        if (shellControl.getOsType() == OsType.WINDOWS) {
            var desktop = DesktopApplicationStore.builder()
                    .desktop(tunnelStore.ref())
                    .path("explorer")
                    .build();
            DataStorage.get().addStoreIfNotPresent(entry, "Explorer", desktop);
        }
    }
}
