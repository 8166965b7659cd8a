/*
 * Scans a connected host for installed shells and adds a shell environment entry for each shell
 * found. The candidates depend on the host OS. A dialect is skipped when a usable environment for
 * it already exists on this host, and kept only when its executable is found there. Each new entry
 * is validated right away, and failures are reported.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class ShellScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) {
        return new ScanOpportunity("shells", false);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) throws Exception {

        // Candidate dialects for each OS family; any OS that is not matched falls back to bash and
        // sh.
        var shellsToTest =
                switch (sc.getOsType()) {
                    case OsType.Windows windows -> List.of(
                            ShellDialects.CMD,
                            ShellDialects.POWERSHELL,
                            ShellDialects.POWERSHELL_CORE,
                            ShellDialects.NUSHELL);
                    case OsType.Linux linux -> List.of(
                            ShellDialects.BASH, ShellDialects.SH, ShellDialects.ZSH, ShellDialects.FISH, ShellDialects.POWERSHELL_CORE, ShellDialects.NUSHELL, ShellDialects.XONSH);
                    case OsType.Bsd bsd -> List.of(
                            ShellDialects.BASH, ShellDialects.SH, ShellDialects.ZSH, ShellDialects.FISH, ShellDialects.NUSHELL);
                    case OsType.Solaris solaris -> List.of(
                            ShellDialects.BASH, ShellDialects.SH, ShellDialects.ZSH, ShellDialects.FISH, ShellDialects.NUSHELL);
                    case OsType.MacOs macOs -> List.of(
                            ShellDialects.BASH, ShellDialects.SH, ShellDialects.ZSH, ShellDialects.FISH, ShellDialects.POWERSHELL_CORE, ShellDialects.NUSHELL);
                    default -> List.<ShellDialect>of(
                            ShellDialects.BASH,
                            ShellDialects.SH
                    );
                };

        var toCreate = new ArrayList<ShellDialect>();

        for (var shellDialect : shellsToTest) {
            // Looks for a usable ShellEnvironmentStore already bound to this host with the same
            // dialect, so repeated scans do not add it twice.
            var exists = DataStorage.get().getStoreEntries().stream()
                    .anyMatch(n -> {
                        if (!n.getValidity().isUsable()) {
                            return false;
                        }

                        var store = n.getStore();
                        if (!(store instanceof ShellEnvironmentStore shellStore)) {
                            return false;
                        }

                        return entry.equals(shellStore.getHost().get()) && shellDialect.equals(shellStore.getShell());
                    });
            if (exists) {
                continue;
            }

            if (sc.view().findProgram(shellDialect.getExecutableName()).isPresent()) {
                toCreate.add(shellDialect);
            }
        }

        // Ignore dialects that we usually do not want
        var ignore = new HashSet<ShellDialect>();
        if (sc.getOsType() != OsType.WINDOWS) {
            ignore.add(ShellDialects.SH);
            ignore.add(ShellDialects.ASH);
            ignore.add(ShellDialects.DASH);
        }

        // The dialect the connection already runs is ignored as well
        ignore.add(sc.getShellDialect());

        // The scan stops without adding anything when every found dialect is in the ignore set.
        // This includes the case where nothing was found, and for example a Linux host where only
        // bash and sh are found and the connection runs bash.
        if (ignore.containsAll(toCreate)) {
            return;
        }

        if (DataStorage.get() == null) {
            return;
        }

        for (ShellDialect shellDialect : toCreate) {
            // Adds an entry under this host, named after the dialect's display name, unless
            // addStoreIfNotPresent finds one already there.
            var se = DataStorage.get().addStoreIfNotPresent(
                    entry,
                    shellDialect.getDisplayName(),
                    ShellEnvironmentStore.builder()
                            .host(entry.ref())
                            .shell(shellDialect)
                            .build());
            try {
                // Validation runs for each new entry. Errors other than the matched syntax error
                // go to the error handler, and the loop continues with the next dialect.
                se.validateOrThrow();
            } catch (Throwable t) {
                if (t instanceof ProcessOutputException pe
                    && pe.getOutput().contains("Syntax error: \"(\" unexpected")
                ) {
                    // Shells failing with this syntax error are skipped silently
                    continue;
                }

                ErrorEventFactory.fromThrowable(t).handle();
            }
        }
    }
}
