/*
 * Detects a graphical file manager on a Linux host that supports desktop access and registers it
 * as a desktop application. create returns no opportunity for other stores, for non-Linux systems,
 * or when a VNC listener is found. Otherwise it passes into the opportunity whether /usr/bin has
 * any *session entries. scan registers the first supported file manager found on the PATH, bound
 * to the scanned entry.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.core.OsType;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;

import java.util.List;
import java.util.stream.IntStream;

public final class RemoteFileManagerScan extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) throws Exception {
        if (!(entry.getStore() instanceof DesktopBaseStore o && o.supportsDesktopAccess())) {
            return null;
        }

        if (sc.getOsType() != OsType.LINUX) {
           return null;
        }

        var hasVnc = !queryVncSessions(sc).isEmpty();
        if (hasVnc) {
            return null;
        }

        // Blank or unreadable ls output counts as no desktop, and the flag handed to the
        // opportunity is the inverse of hasDesktop.
        var hasDesktop = sc.command(CommandBuilder.of().add("ls", "/usr/bin/*session"))
                .readStdoutIfPossible()
                .map(s -> !s.isBlank())
                .orElse(false);
        return new ScanOpportunity("remoteFileManager", !hasDesktop);
    }

    private List<Integer> queryVncSessions(ShellControl sc) throws Exception {
        // Candidate VNC ports 5900 to 5999; lsof runs once and a port is reported when some line
        // contains ":" plus the port and "LISTEN", e.g. a line with "*:5901 (LISTEN)" yields 5901.
        // Unreadable output gives an empty list, so create then treats the host as having no VNC.
        var lsofVncPorts = IntStream.range(5900, 6000);
        List<Integer> found = sc.command("lsof -i -P -n")
                .readStdoutIfPossible()
                .map(s -> lsofVncPorts
                        .filter(i -> s.lines().anyMatch(l -> l.contains(":" + i) && l.contains("LISTEN")))
                        .boxed()
                        .toList())
                .orElse(List.of());
        return found;
    }

    private String detectExecutable(ShellControl sc, String executable) throws Exception {
        if (sc.view().findProgram(executable).isPresent()) {
            return executable;
        } else {
            return null;
        }
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) throws Exception {
        // The list order sets priority; the loop breaks after the first program found, so at most
        // one store is added, named by the capitalized executable name.
        for (String supportedApp : List.of("nautilus", "dolphin", "thunar", "files")) {
            var found = detectExecutable(sc, supportedApp);
            if (found != null) {
                var store = DesktopApplicationStore.builder().desktop(entry.ref()).path(found).build();
                DataStorage.get().addStoreIfNotPresent(DataStoreFormatter.capitalize(found), store);
                break;
            }
        }
    }
}
