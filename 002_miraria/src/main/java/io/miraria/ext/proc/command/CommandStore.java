/*
 * Holds a saved command: the shell host it runs on, optional script snippets to prepend, the
 * command text, and how it is launched. Jackson serializes it under the type name "cmd".
 * checkComplete validates these fields before use. buildCommand assembles the final text for a
 * given shell session.
 */
package io.miraria.ext.proc.command;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellScript;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStore;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.ShellStore;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.script.ScriptStore;
import io.miraria.ext.base.script.ScriptStoreSetup;

import java.util.List;

import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder
@JsonTypeName("cmd")
@Value
public class CommandStore implements DataStore {

    DataStoreEntryRef<ShellStore> host;
    List<DataStoreEntryRef<ScriptStore>> scripts;
    ShellScript cmd;
    CommandStoreType cmdType;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(host, scripts);
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(cmd);
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        // Validation recurses into the host store, so an incomplete host also makes this command
        // incomplete.
        host.getStore().checkComplete();

        // A null script list is allowed; only the elements of a present list are type-checked.
        if (scripts != null) {
            for (var s : scripts) {
                Validators.isType(s, ScriptStore.class);
            }
        }
    }

    @SneakyThrows
    public String buildCommand(ShellControl shellControl) {
        var scriptSource = "";
        if (scripts != null && scripts.size() > 0) {
            // Flattens the script references through ScriptStoreSetup, then keeps only those whose
            // store reports compatibility with this shell; incompatible scripts are dropped
            // without error.
            var s = ScriptStoreSetup.flatten(scripts).stream().filter(pipeStoreEntryRef -> pipeStoreEntryRef.getStore().isCompatible(shellControl)).toList();
            for (DataStoreEntryRef<ScriptStore> e : s) {
                // Every kept script's text source is checked before any text is read, so an
                // unavailable script fails before the command is assembled.
                e.getStore().getTextSource().checkAvailable();
            }
            // Scripts are joined by newlines, and a trailing newline puts the command on its own
            // line. For example, scripts "a" and "b" with cmd "run" give "a\nb\nrun".
            scriptSource = String.join("\n", s.stream()
                    .map(scriptStoreDataStoreEntryRef -> scriptStoreDataStoreEntryRef
                            .getStore()
                            .getTextSource()
                            .getText()
                            .getValue())
                    .toList()) + "\n";
        }

        // Stripping makes a command of only whitespace count as empty; a null cmd concatenates as
        // the text "null" and so is not empty.
        var full = (scriptSource + cmd).strip();
        if (full.isEmpty()) {
            throw ErrorEventFactory.expected(new IllegalStateException("Command is empty"));
        }
        return full;
    }
}
