/*
 * Offers a remote file manager scan for Linux hosts with desktop access, and when the scan runs it
 * registers one file manager found on the host as a desktop application entry. create returns
 * null, meaning no opportunity, unless three things hold: the store supports desktop access, the
 * shell is Linux, and lsof shows nothing listening on ports 5900 to 5999. scan then checks its
 * candidate programs in a fixed order.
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

public final class SshDesktopFileManagerScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl command) throws Exception {
        if (!(entry.getStore() instanceof DesktopBaseStore d) || !d.supportsDesktopAccess()) {
            return null;
        }

        if (command.getOsType() != OsType.LINUX) {
            return null;
        }

        // Skip hosts that already have something listening on a VNC port
        var VNC_PORT_RANGE = IntStream.range(5900, 6000);
        var lsofOutput = command.command("lsof -i -P -n").readStdoutIfPossible();
        // Unreadable lsof output counts as no ports in use. Otherwise a port counts when any line
        // contains a colon plus the port number and the word LISTEN, such as a line ending in
        // *:5901 (LISTEN).
        List<Integer> inUse = lsofOutput.isEmpty()
                ? List.of()
                : VNC_PORT_RANGE.filter(i -> {
                            return lsofOutput.get().lines().anyMatch(line -> {
                                return line.contains(":" + i) && line.contains("LISTEN");
                            });
                        })
                        .boxed()
                        .toList();
        if (!inUse.isEmpty()) {
            return null;
        }

        var hasUserSession = (Boolean) command.command(CommandBuilder.of().add("ls", "/usr/bin/*session"))
                .readStdoutIfPossible()
                .map(s -> !s.isBlank())
                .orElse(false);

        return new ScanOpportunity("remoteFileManager", !hasUserSession);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) throws Exception {
        var ACCEPTED_PROGRAMS = List.of("nautilus", "dolphin", "thunar", "files");
        // Order sets priority: the first program found on the path is registered and the loop
        // stops, so each scan adds at most one entry.
        for (String program : ACCEPTED_PROGRAMS) {
            var found = sc.view().findProgram(program);
            if (found.isPresent()) {
                // The entry points at the scanned host and stores only the bare program name as
                // its path, not the location that findProgram returned.
                var ref = DesktopApplicationStore.builder()
                        .desktop(entry.ref())
                        .path(program)
                        .build();
                DataStorage.get()
                        .addStoreIfNotPresent(DataStoreFormatter.capitalize(program), ref);
                break;
            }
        }
    }
}
