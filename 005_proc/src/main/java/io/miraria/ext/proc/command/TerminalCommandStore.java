/*
 * Immutable, JSON-typed command entry of a shell host, optional scripts and a command;
 * checkComplete validates it and buildCommand makes the text to run in a shell.
 */
package io.miraria.ext.proc.command;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.script.ScriptStore;
import io.miraria.ext.base.script.ScriptStoreSetup;
import io.miraria.ext.base.script.SimpleScriptStore;

import java.util.List;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder
@Value
@JsonTypeName("cmd")
public class TerminalCommandStore implements DataStore {

    DataStoreEntryRef<ShellStore> host;
    List<DataStoreEntryRef<ScriptStore>> scripts;
    String cmd;

    @Override
    public void checkComplete() throws Throwable {
        // Command and host must be set and the host a ShellStore; the host's own check then runs,
        // so an incomplete host fails this entry too.
        Validators.nonNull(cmd);
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);

        host.getStore().checkComplete();
    }

    // Prepends the commands of all scripts compatible with the shell's dialect
    public String buildCommand(ShellControl shell) {
        var script = "";
        // With null or empty scripts the command is returned unchanged. Scripts are flattened,
        // then filtered by dialect; each kept one must be a SimpleScriptStore or the cast throws.
        if (scripts != null && scripts.size() > 0) {
            script = String.join(
                            "\n",
                            ScriptStoreSetup.flatten(scripts).stream()
                                    .filter(scriptStoreDataStoreEntryRef ->
                                            scriptStoreDataStoreEntryRef.getStore().isCompatible(shell.getShellDialect()))
                                    .map(scriptStoreDataStoreEntryRef ->
                                            ((SimpleScriptStore) scriptStoreDataStoreEntryRef.getStore()).getCommands())
                                    .toList())
                    + "\n";
        }
        // Example: compatible scripts a and b with cmd ls give a\nb\nls; with none compatible the
        // result is \nls.
        return script + cmd;
    }
}
