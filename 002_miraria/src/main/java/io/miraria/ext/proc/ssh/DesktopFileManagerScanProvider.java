/*
 * Decides whether to offer a scan of a Linux desktop host for a graphical file manager, then runs
 * it. create offers the scan only for a store that allows desktop access on Linux, and only when
 * lsof shows no port from 5900 to 5999 listening. scan tries four program names in a fixed order
 * and registers the first one found as a desktop application entry.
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

public final class DesktopFileManagerScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry desktopEntry, ShellControl shellControl) throws Exception {
        if (!(desktopEntry.getStore() instanceof DesktopBaseStore desktop) || !desktop.supportsDesktopAccess()) {
            return null;
        }

        if (shellControl.getOsType() != OsType.LINUX) {
            return null;
        }

        // Look for listening ports in the 5900-5999 range
        var lsof = shellControl.command("lsof -i -P -n").readStdoutIfPossible();
        // A port counts as listening when some LISTEN line contains the number followed by a
        // space, so a line containing "5901 " matches 5901. When lsof gives no output, the list
        // stays empty and the flag is false.
        var isDesktopRunning = !(lsof.isEmpty()
                        ? List.<Integer>of()
                        : IntStream.range(5900, 6000)
                                .filter(i -> lsof.get()
                                        .lines()
                                        .anyMatch(s -> s.contains("LISTEN") && s.contains(i + " ")))
                                .boxed()
                                .toList())
                .isEmpty();

        if (isDesktopRunning) {
            return null;
        }

        var disc = shellControl
                .command(CommandBuilder.of().add("ls", "/usr/bin/*session"))
                .readStdoutIfPossible()
                .map(s -> !s.isBlank())
                .orElse(false);

        return new ScanOpportunity("remoteFileManager", !disc);
    }

    @Override
    public void scan(DataStoreEntry desktopEntry, ShellControl shellControl) throws Exception {
        // The list order sets priority. The first name that findProgram resolves is stored under
        // its capitalized name, for example "Dolphin", and the loop stops. If no name resolves,
        // nothing is added.
        for (var command : List.of("nautilus", "dolphin", "thunar", "files")) {
            var present = shellControl.view().findProgram(command);
            if (present.isPresent()) {
                var desktopApplicationStore = DesktopApplicationStore.builder()
                        .desktop(desktopEntry.ref())
                        .path(command)
                        .build();

                DataStorage.get()
                        .addStoreIfNotPresent(DataStoreFormatter.capitalize(command), desktopApplicationStore);
                break;
            }
        }
    }
}
