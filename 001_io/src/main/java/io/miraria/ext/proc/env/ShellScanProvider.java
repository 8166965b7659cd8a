/*
 * Finds more shells installed on a host and registers each one as a shell environment store under
 * that host's entry. scan picks a list of candidate dialects for the connection's operating
 * system. It drops any dialect that already has a usable ShellEnvironmentStore for the same host
 * entry, and any whose executable the connection cannot find. It then adds and validates a store
 * for every remaining dialect, but only if at least one of them lies outside the default set: the
 * connection's current dialect plus, off Windows, the basic sh-family dialects.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.DataStore;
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
import java.util.Iterator;
import java.util.List;

public final class ShellScanProvider extends ScanProvider {

    @Override
    public final ScanProvider.ScanOpportunity create(DataStoreEntry entry, ShellControl sc) {
        return new ScanProvider.ScanOpportunity("shells", false);
    }

    @Override
    public final void scan(DataStoreEntry entry, ShellControl sc) throws Exception {
        List<ShellDialect> candidates;
        // The candidate order is the order in which new stores are added and validated; operating
        // systems not matched here get the two-dialect fallback list.
        switch (sc.getOsType()) {
         case OsType.Windows windows:
            candidates = List.of(ShellDialects.CMD, ShellDialects.POWERSHELL, ShellDialects.POWERSHELL_CORE, ShellDialects.NUSHELL);
            break;
         case OsType.Linux linux:
            candidates = List.of(ShellDialects.BASH, ShellDialects.SH, ShellDialects.ZSH, ShellDialects.FISH, ShellDialects.POWERSHELL_CORE, ShellDialects.NUSHELL, ShellDialects.XONSH);
            break;
         case OsType.Bsd bsd:
            candidates = List.of(ShellDialects.BASH, ShellDialects.SH, ShellDialects.ZSH, ShellDialects.FISH, ShellDialects.NUSHELL);
            break;
         case OsType.Solaris solaris:
            candidates = List.of(ShellDialects.BASH, ShellDialects.SH, ShellDialects.ZSH, ShellDialects.FISH, ShellDialects.NUSHELL);
            break;
         case OsType.MacOs macOs:
            candidates = List.of(ShellDialects.SH, ShellDialects.BASH, ShellDialects.SH, ShellDialects.ZSH, ShellDialects.FISH, ShellDialects.POWERSHELL_CORE, ShellDialects.NUSHELL);
            break;
         default:
            candidates = List.of(ShellDialects.BASH, ShellDialects.SH);
            break;
        }
        ArrayList<ShellDialect> available = new ArrayList<>();
        Iterator<ShellDialect> candidateIterator = candidates.iterator();

        while (candidateIterator.hasNext()) {
            ShellDialect dialect = candidateIterator.next();
            // Skip shells that already have a usable store for this host
            boolean alreadyAdded = DataStorage.get().getStoreEntries().stream().anyMatch((other) -> {
               // Entries whose store is not currently usable do not count, so a dialect whose only
               // store is unusable is offered again.
               if (!other.getValidity().isUsable()) {
                  return false;
               } else {
                  DataStore store = other.getStore();
                  if (!(store instanceof ShellEnvironmentStore)) {
                     return false;
                  } else {
                     ShellEnvironmentStore shellStore = (ShellEnvironmentStore) store;
                     // A match needs both the same host entry and the same dialect; the same
                     // dialect registered on another host does not block it here.
                     return !entry.equals(shellStore.getHost().get()) ? false : dialect.equals(shellStore.getShell());
                  }
               }
            });
            // The dialect must also resolve to a program through the connection's program lookup;
            // a candidate whose executable name is not found is dropped.
            if (!alreadyAdded && sc.view().findProgram(dialect.getExecutableName()).isPresent()) {
               available.add(dialect);
            }
         }

         // Holds dialects that do not justify a scan result on their own.
         HashSet<ShellDialect> defaultDialects = new HashSet<>();
         if (sc.getOsType() != OsType.WINDOWS) {
            defaultDialects.add(ShellDialects.SH);
            defaultDialects.add(ShellDialects.ASH);
            defaultDialects.add(ShellDialects.DASH);
         }

         // The dialect the connection is already running is treated as a default too.
         defaultDialects.add(sc.getShellDialect());
         // containsAll is true for an empty list, so nothing is added when no shell was found.
         // Once any non-default dialect is present, every available dialect gets a store, defaults
         // included. Example: on Linux with available [sh, zsh] and current dialect bash, zsh is
         // not a default, so both sh and zsh are added.
         if (!defaultDialects.containsAll(available)) {
            if (DataStorage.get() == null) {
               return;
            }

            Iterator<ShellDialect> availableIterator = available.iterator();

            while(availableIterator.hasNext()) {
               ShellDialect dialect = availableIterator.next();
               // The new store is named by the dialect's display name and points back to the host
               // through entry.ref().
               DataStoreEntry added = DataStorage.get().addStoreIfNotPresent(entry, dialect.getDisplayName(), ShellEnvironmentStore.builder().host(entry.ref()).shell(dialect).build());

               try {
                  // Failures are handled per dialect, so one broken shell does not stop the rest
                  // of the loop.
                  added.validateOrThrow();
               } catch (Throwable ex) {
                  // Shells failing with this syntax error are skipped without reporting
                  if (ex instanceof ProcessOutputException processException && processException.getOutput().contains("Syntax error: \"(\" unexpected")) {
                     continue;
                  }

                  // Any other failure is reported as an error event and the loop moves on to the
                  // next dialect.
                  ErrorEventFactory.fromThrowable(ex).handle();
               }
            }

         }
    }
}
