/*
 * Offers a scan of a Linux desktop host for a graphical file manager, and registers the first one
 * it finds as a desktop application entry. create decides whether the scan is offered by running
 * lsof and an ls on the remote shell. scan then probes a fixed list of programs in order.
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

public final class RemoteFileManagerScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl shellControl) throws Exception {
        // Any store that is not a DesktopBaseStore with desktop access, and any non-Linux shell,
        // gets no scan opportunity (null).
        if (!(entry.getStore() instanceof DesktopBaseStore b)) {
            return null;
        }

        if (!b.supportsDesktopAccess()) {
            return null;
        }

        if (!shellControl.getOsType().equals(OsType.LINUX)) {
            return null;
        }

        // Check if a VNC session is currently running
        var usedPorts = IntStream.range(5900, 6000);
        // Each lsof output line is checked for ":<port>" together with "LISTEN" for ports 5900 to
        // 5999, so a line such as "TCP *:5901 (LISTEN)" yields [5901]. If the lsof output cannot
        // be read, the list stays empty and the check passes.
        var activeVncSessions = shellControl
                .command("lsof -i -P -n")
                .readStdoutIfPossible()
                .map(output -> usedPorts
                        .filter(port -> output.lines()
                                .anyMatch(s -> s.contains(":" + port) && s.contains("LISTEN")))
                        .boxed()
                        .toList())
                .orElse(List.of());
        if (!activeVncSessions.isEmpty()) {
            return null;
        }

        // Check if we are working with a full-fledged desktop environment instead of just a session
        var hasFullDesktop = shellControl
                .command(CommandBuilder.of().add("ls", "/usr/bin/*session"))
                .readStdoutIfPossible()
                .map(s -> !s.isBlank())
                .orElse(false);

        return new ScanOpportunity("remoteFileManager", !hasFullDesktop);
    }

    @Override
    public void scan(DataStoreEntry store, ShellControl shellControl) throws Exception {
        // The order sets priority. Only the first program found is registered, because the loop
        // returns right after adding it, and if none is found nothing is added.
        var options = List.of("nautilus", "dolphin", "thunar", "files");
        for (String option : options) {
            var found = shellControl.view().findProgram(option);
            if (found.isPresent()) {
                var dd = DesktopApplicationStore.builder()
                        .desktop(store.ref())
                        .path(option)
                        .build();
                DataStorage.get()
                        .addStoreIfNotPresent(DataStoreFormatter.capitalize(option), dd);
                return;
            }
        }
    }
}
