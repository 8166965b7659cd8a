/*
 * Holds a saved command entry: the host shell connection, an optional list of script snippets, the
 * command text and a run mode that `CommandStoreType` carries out. `checkComplete` validates the
 * host and the script references before use. `buildCommand` assembles the final text for a given
 * shell session by putting the snippets that suit that session's dialect ahead of the command.
 */
package io.miraria.ext.proc.command;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellScript;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.script.ScriptStore;
import io.miraria.ext.base.script.ScriptStoreSetup;

import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("cmd")
@SuperBuilder
@Jacksonized
@Value
public class CommandStore implements DataStore {

    DataStoreEntryRef<ShellStore> host;
    List<DataStoreEntryRef<ScriptStore>> scripts;
    ShellScript cmd;
    CommandStoreType cmdType;

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(cmd);
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.getStore().checkComplete();

        // A null script list is allowed and means no snippets, so only present entries are
        // type-checked.
        if (scripts != null) {
            for (DataStoreEntryRef<ScriptStore> script : scripts) {
                Validators.isType(script, ScriptStore.class);
            }
        }
    }

    @SneakyThrows
    public String buildCommand(ShellControl shellControl) {
        var script = "";
        // Only snippets compatible with the live session's shell dialect are kept, so the same
        // entry can yield different text on different hosts.
        if (scripts != null && scripts.size() > 0) {
            var flatten = ScriptStoreSetup.flatten(scripts).stream()
                    .filter(s -> s.getStore().isCompatible(shellControl.getShellDialect()))
                    .toList();
            for (var ref : flatten) {
                // Every kept source is checked for availability before any text is read, so one
                // missing snippet fails the whole build.
                ref.getStore().getTextSource().checkAvailable();
            }
            // For example, two snippets "a" and "b" followed by a command "ls" join to "a\nb\n" +
            // "ls", and stripping gives "a\nb\nls".
            script = flatten.stream()
                            .map(s -> s.getStore().getTextSource().getText().getValue())
                            .collect(Collectors.joining("\n"))
                    + "\n";
        }
        // Without snippets `script` stays empty, so the result is the command's string form with
        // surrounding whitespace stripped.
        var full = (script + cmd).strip();
        // A blank result, such as no snippets and a whitespace-only command, is raised as an
        // expected error instead of running nothing.
        if (full.isEmpty()) {
            throw ErrorEventFactory.expected(new IllegalStateException("Command is empty"));
        }
        return full;
    }
}
