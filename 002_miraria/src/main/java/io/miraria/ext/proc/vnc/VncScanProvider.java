/*
 * Offers and runs a scan that looks for VNC servers listening on a remote, non-Windows shell host.
 * It adds each port found as a tunnel VNC entry under the scanned entry. create returns null,
 * meaning no scan is offered, unless lsof exists and reports at least one listening port from 5900
 * to 5999. scan runs lsof again rather than reusing create's result. On Linux it also adds an
 * xdg-open desktop entry under each VNC entry.
 */
package io.miraria.ext.proc.vnc;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.core.OsType;
import io.miraria.ext.base.desktop.DesktopApplicationStore;

import java.util.List;
import java.util.stream.IntStream;

public final class VncScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) throws Exception {
        // Each guard returning null below removes the scan opportunity for this host.
        if (sc.getOsType() == OsType.WINDOWS) {
            return null;
        }

        if (sc.isLocal()) {
            return null;
        }

        if (!(entry.getStore() instanceof NetworkTunnelStore)) {
            return null;
        }

        if (!(entry.getStore() instanceof ShellStore)) {
            return null;
        }

        if (sc.view().findProgram("lsof").isEmpty()) {
            return null;
        }

        var vncPorts = listVncPorts(sc);
        if (vncPorts.isEmpty()) {
            return null;
        }

        // Skip when qm is available and all listening ports lie in the 5940-5999 range
        if (sc.view().findProgram("qm").isPresent()) {
            var stdPorts = vncPorts.stream().allMatch(p -> p >= 5940 && p < 6000);
            if (stdPorts) {
                return null;
            }
        }

        return new ScanOpportunity("vncConnections", false);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) throws Exception {
        var vncPorts = listVncPorts(sc);

        vncPorts.forEach(candidate -> {
            var vnc = TunnelVncStore.builder()
                    .tunnelHost(entry.ref())
                    .system(entry.ref())
                    .port(candidate)
                    .build();
            // Not re-added when an equal store already exists; the returned entry becomes the
            // parent for the file-manager entry.
            var vncEntry = DataStorage.get().addStoreIfNotPresent(entry, "VNC", vnc);

            // Only Linux hosts get this child, which runs xdg-open on "/".
            if (sc.getOsType() == OsType.LINUX) {
                var fallback = DesktopApplicationStore.builder()
                        .desktop(vncEntry.ref())
                        .path("xdg-open")
                        .arguments("/")
                        .build();
                DataStorage.get().addStoreIfNotPresent(vncEntry, "File manager", fallback);
            }
        });
    }

    private List<Integer> listVncPorts(ShellControl sc) throws Exception {
        var stdVncPorts = IntStream.range(5900, 6000);
        // When stdout cannot be read the optional is empty and no ports are reported.
        var lsofOut = sc.command("lsof -i -P -n").readStdoutIfPossible();
        if (lsofOut.isEmpty()) {
            return List.of();
        }

        // Each port from 5900 to 5999 is kept when any output line contains "LISTEN" and the port
        // followed by a space. For example "*:5901 (LISTEN)" yields 5901. The list comes out in
        // ascending port order.
        return stdVncPorts
                .filter(value -> lsofOut.get().lines().anyMatch(s -> s.contains("LISTEN") && s.contains(value + " ")))
                .boxed()
                .toList();
    }
}
