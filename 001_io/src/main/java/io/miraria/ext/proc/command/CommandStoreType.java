/*
 * Defines how a command entry is run. JSON stores the chosen mode in a "type" property naming one
 * of three implementations: terminal, backgroundAsync or backgroundSync. Each `execute` takes the
 * entry reference and a function that turns a shell control into command text, and lets that
 * function build the text against whichever session it opens. `getSummaryKey` and
 * `getOptionsNameKey` give localization keys for the entry summary and the mode choice.
 */
package io.miraria.ext.proc.command;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ScriptHelper;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.SystemState;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.OsType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import lombok.Builder;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public interface CommandStoreType {

    /**
     * A new mutable list is built on each call, in the order Terminal, BackgroundAsync,
     * BackgroundSync.
     */
    static List<Class<?>> getSubtypes() {
        var l = new ArrayList<Class<?>>();
        l.add(Terminal.class);
        l.add(BackgroundAsync.class);
        l.add(BackgroundSync.class);
        return l;
    }

    void execute(DataStoreEntryRef<TerminalCommandStore> ref, Function<ShellControl, String> command);

    String getSummaryKey();

    @Value
    @Jacksonized
    @JsonTypeName("terminal")
    @Builder
    public static class Terminal implements CommandStoreType {

        public static String getOptionsNameKey() {
            return "commandTypeTerminalBackground";
        }

        @Override
        @SneakyThrows
        public void execute(DataStoreEntryRef<TerminalCommandStore> ref, Function<ShellControl, String> command) {
            var host = ref.getStore().getHost().getStore();
            // Reuses the host's running session or starts one; the command text is produced from
            // that session when the builder is evaluated.
            var parent = host.getOrStartSession();
            TerminalLaunch.builder()
                    .entry(ref.get())
                    .command(parent.command(CommandBuilder.of().add(s -> command.apply(s))))
                    .pauseOnExit(true)
                    .launch();
        }

        @Override
        public String getSummaryKey() {
            return "terminalBackgroundCommand";
        }
    }

    @Value
    @Jacksonized
    @JsonTypeName("backgroundAsync")
    @Builder
    public static class BackgroundAsync implements CommandStoreType {

        public static String getOptionsNameKey() {
            return "commandTypeAsyncBackground";
        }

        @Override
        @SneakyThrows
        public void execute(DataStoreEntryRef<TerminalCommandStore> ref, Function<ShellControl, String> command) {
            var host = ref.getStore().getHost().getStore();
            // The host's OS is known only when the host is stateful and its state is a
            // `SystemState`; otherwise it stays null.
            var systemState = host instanceof StatefulDataStore<?> s && s.getState() instanceof SystemState sys
                    ? sys
                    : null;
            var pId = systemState != null && systemState.getOsType() != null ? systemState.getOsType() : null;
            // With an unknown or Windows OS the command runs on a background thread in a fresh
            // session that try-with-resources closes after execution, so the caller does not wait.
            if (pId == null || pId == OsType.WINDOWS) {
                ThreadHelper.runFailableAsync(() -> {
                    try (var session = host.shellFunction().control()) {
                        session.command(CommandBuilder.of().add(s -> command.apply(s))).execute();
                    }
                });
            } else {
                // Known non-Windows host: write the command to a script and launch it detached
                var cc = host.getOrStartSession();
                // The command text is built for the host's session and written to an exec script,
                // whose open command is then handed to the dialect's async launch.
                var c = ScriptHelper.createExecScript(cc, command.apply(cc));
                var args = cc.getShellDialect().getOpenScriptCommand(c.toString());
                cc.command(cc.getShellDialect().launchAsync(args, false)).execute();
            }
        }

        @Override
        public String getSummaryKey() {
            return "asyncBackgroundCommand";
        }
    }

    @Value
    @Jacksonized
    @JsonTypeName("backgroundSync")
    @Builder
    public static class BackgroundSync implements CommandStoreType {

        public static String getOptionsNameKey() {
            return "commandTypeSyncBackground";
        }

        @Override
        @SneakyThrows
        public void execute(DataStoreEntryRef<TerminalCommandStore> ref, Function<ShellControl, String> command) {
            var host = ref.getStore().getHost().getStore();
            // A new shell control is opened rather than the host's shared session, and
            // try-with-resources closes both it and the started command.
            var parent = host.shellFunction().control();
            try (parent;
                    var sc = parent.command(
                            CommandBuilder.of().add(s -> command.apply(s))).start()) {
                // Runs in the calling thread and returns only after the command completes.
                sc.execute();
            } catch (Exception e) {
                // Any failure, including one from opening or closing the session, is rethrown as
                // an expected error.
                throw ErrorEventFactory.expected(e);
            }
        }

        @Override
        public String getSummaryKey() {
            return "syncBackgroundCommand";
        }
    }
}
