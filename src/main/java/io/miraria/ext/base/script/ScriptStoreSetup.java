/*
 * Attaches stored scripts to a shell control as init snippets. The given scripts are first
 * flattened, with their dependencies, into one ordered list without duplicates in which each
 * script comes after the scripts it depends on. Only the init scripts from that list are attached,
 * and each is wrapped so that it yields nothing in an incompatible dialect.
 * controlWithDefaultScripts does the same for every stored script marked as default.
 */
package io.miraria.ext.base.script;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellTerminalInitCommand;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

public final class ScriptStoreSetup {

    private ScriptStoreSetup() {}

    public static ShellControl controlWithDefaultScripts(ShellControl shellControl) {
        // Scans every store entry. The default scripts are flattened later, inside
        // controlWithScripts, so their dependencies are included even when they are not defaults
        // themselves.
        var defaults = DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getStore() instanceof ScriptStore s && s.isDefaultScript())
                .map(e -> e.<ScriptStore>ref())
                .toList();
        return controlWithScripts(shellControl, defaults, false);
    }

    public static ShellControl controlWithScripts(
            ShellControl shellControl, List<DataStoreEntryRef<ScriptStore>> scripts, boolean append) {
        var initScripts = flatten(scripts).stream()
                .filter(ref -> ref.getStore().isInitScript())
                .toList();
        for (var ref : initScripts) {
            var store = ref.getStore();
            // Snippets are registered in flattened order, and the append flag is passed unchanged
            // to every call.
            shellControl.withInitSnippet(
                    new ShellTerminalInitCommand() {
                        @Override
                        public Optional<String> terminalContent(ShellControl sc) throws Exception {
                            // The dialect is checked again when the snippet runs, against the
                            // actual shell, because canPotentiallyRunInDialect may be asked about
                            // a different dialect.
                            if (!store.isCompatible(sc.getShellDialect())) {
                                return Optional.empty();
                            }
                            return store.assembleScript(sc);
                        }

                        @Override
                        public boolean canPotentiallyRunInDialect(ShellDialect dialect) {
                            return store.isCompatible(dialect);
                        }
                    },
                    append);
        }
        return shellControl;
    }

    public static List<DataStoreEntryRef<ScriptStore>> flatten(List<DataStoreEntryRef<ScriptStore>> scripts) {
        var seen = new LinkedHashSet<DataStoreEntryRef<ScriptStore>>();
        if (scripts != null) {
            for (var ref : scripts) {
                collect(ref, seen);
            }
        }
        return new ArrayList<>(seen);
    }

    private static void collect(DataStoreEntryRef<ScriptStore> ref, LinkedHashSet<DataStoreEntryRef<ScriptStore>> seen) {
        if (ref == null || ref.getStore() == null || seen.contains(ref)) {
            return;
        }

        // Adding the script before recursing marks it as in progress, so a cycle stops early. For
        // A depending on B and B on A, collect(A) yields [B, A].
        seen.add(ref);
        for (var dependency : ref.getStore().getEffectiveScripts()) {
            collect(dependency, seen);
        }
        // Move the script behind its dependencies
        seen.remove(ref);
        // Example: scripts [A], where A depends on B and C, gives seen {A,B} then {A,B,C}, and
        // moving A gives [B, C, A].
        seen.add(ref);
    }
}
