/*
 * Offers and performs a scan that adds one shell-dialect store entry per shell found on a host.
 * create and scan both call findNewDialects. It keeps the OS's candidate dialects that have no
 * usable store entry for this host and whose executable is found, then returns nothing when every
 * kept dialect is a default one. scan registers each remaining dialect under the host entry and
 * validates it, reporting failures without stopping the loop.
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
import io.miraria.app.util.OsType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ShellDialectScanProvider extends ScanProvider {

    /**
     * Returns null when nothing new was found, so no scan is offered; otherwise offers one under
     * the key availableShells.
     */
    @Override
    public ScanProvider.ScanOpportunity create(DataStoreEntry entry, ShellControl control) throws Exception {
        var list = findNewDialects(entry, control);
        if (list.isEmpty()) {
            return null;
        }
        return new ScanProvider.ScanOpportunity("availableShells", false);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl control) throws Exception {
        var list = findNewDialects(entry, control);
        if (list.isEmpty()) {
            return;
        }

        // addStoreIfNotPresent adds the entry before validation, so a failed validation leaves the
        // entry in place. Errors are caught per dialect, so one failing shell doesn't stop the
        // others.
        for (var dialect : list) {
            var dialectEntry = DataStorage.get()
                    .addStoreIfNotPresent(
                            entry,
                            dialect.getDisplayName(),
                            ShellDialectStore.builder().host(entry.ref()).shell(dialect).build());
            try {
                dialectEntry.validateOrThrow();
            } catch (Throwable t) {
                if (t instanceof ProcessOutputException e) {
                    if (e.getOutput()
                            .contains("Syntax error: \"(\" unexpected")) {
                        // This syntax error is not reported, the entry is kept
                        continue;
                    }
                }

                // Any other failure, including a ProcessOutputException with different output, is
                // reported and the loop goes on.
                ErrorEventFactory.fromThrowable(t).handle();
            }
        }
    }

    private List<ShellDialect> findNewDialects(DataStoreEntry entry, ShellControl control) throws Exception {
        // Candidate dialects for the operating system
        var found = getDialectsForOs(control);

        var supported = new ArrayList<ShellDialect>();
        for (var dialect : found) {
            // Check if an entry of this dialect already exists
            var exists = DataStorage.get().getStoreEntries().stream().anyMatch(e -> {
                // Unusable entries don't count, so a dialect whose only entry is unusable is
                // offered again.
                if (!e.getValidity().isUsable()) {
                    return false;
                }

                if (!(e.getStore() instanceof ShellDialectStore sd)) {
                    return false;
                }

                // Matches only a dialect store whose host resolves to this same entry and whose
                // shell is this dialect.
                return entry.equals(sd.getHost().get()) && dialect.equals(sd.getShell());
            });
            if (exists) {
                continue;
            }

            // Dialects whose executable can't be found on the host are skipped.
            var program = control.view().findProgram(dialect.getExecutableName());
            if (program.isEmpty()) {
                continue;
            }

            supported.add(dialect);
        }
        var defaultDialects = getDefaultDialects(control);
        // Example: on a host running bash where only bash and sh are found, the defaults {sh, ash,
        // dash, bash} contain both, so nothing is offered. If zsh is found as well, all three are
        // returned, defaults included. An empty list is always contained, so it also yields an
        // empty result.
        if (defaultDialects.containsAll(supported)) {
            return List.of();
        }
        return supported;
    }

    private static List<ShellDialect> getDialectsForOs(ShellControl control) {
        return switch (control.getOsType()) {
            case OsType.Windows w -> List.of(
                    ShellDialects.CMD, ShellDialects.POWERSHELL, ShellDialects.POWERSHELL_CORE, ShellDialects.NUSHELL);
            case OsType.Linux l -> List.of(
                    ShellDialects.BASH,
                    ShellDialects.SH,
                    ShellDialects.ZSH,
                    ShellDialects.FISH,
                    ShellDialects.POWERSHELL_CORE,
                    ShellDialects.NUSHELL,
                    ShellDialects.XONSH);
            case OsType.Bsd b -> List.of(
                    ShellDialects.BASH, ShellDialects.SH, ShellDialects.ZSH, ShellDialects.FISH, ShellDialects.NUSHELL);
            case OsType.Solaris s -> List.of(
                    ShellDialects.BASH, ShellDialects.SH, ShellDialects.ZSH, ShellDialects.FISH, ShellDialects.NUSHELL);
            case OsType.MacOs m -> List.of(
                    ShellDialects.BASH,
                    ShellDialects.SH,
                    ShellDialects.ZSH,
                    ShellDialects.FISH,
                    ShellDialects.POWERSHELL_CORE,
                    ShellDialects.NUSHELL);
            // Any other OS type falls back to bash and sh.
            default -> List.of(ShellDialects.BASH, ShellDialects.SH);
        };
    }

    /**
     * Dialects that alone don't justify a scan: sh, ash and dash on non-Windows systems, plus the
     * dialect of the shell control is running.
     */
    private static Set<ShellDialect> getDefaultDialects(ShellControl control) {
        var dialects = new HashSet<ShellDialect>();

        if (control.getOsType() != OsType.WINDOWS) {
            dialects.add(ShellDialects.SH);
            dialects.add(ShellDialects.ASH);
            dialects.add(ShellDialects.DASH);
        }

        dialects.add(control.getShellDialect());

        return dialects;
    }
}
