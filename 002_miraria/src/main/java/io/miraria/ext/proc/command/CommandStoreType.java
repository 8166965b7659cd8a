/*
 * Defines how a command entry is executed: each implementation receives the entry reference and a
 * function that turns a shell session into command text. Jackson records the chosen implementation
 * by name in a "type" property. BackgroundSync runs the command in a new shell and waits for it.
 * BackgroundAsync detaches it, and Terminal opens it in a terminal that pauses on exit.
 */
package io.miraria.ext.proc.command;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ScriptHelper;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.SystemState;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.ShellStore;
import io.miraria.app.store.StatefulDataStore;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.util.OsType;
import io.miraria.app.util.ThreadHelper;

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
     * Only the classes listed here are offered by the launch-type chooser in
     * CommandStoreProvider's dialog.
     */
    static List<Class<?>> getAvailableTypes() {
        var list = new ArrayList<Class<?>>();
        list.add(Terminal.class);
        list.add(CommandStoreType.BackgroundAsync.class);
        list.add(CommandStoreType.BackgroundSync.class);
        return list;
    }

    /**
     * cmdSupplier must be applied to the shell session in which the command will run, since the
     * command text depends on that shell.
     */
    void execute(DataStoreEntryRef<CommandStore> ref, Function<ShellControl, String> cmdSupplier);

    String getSummaryKey();

    @Builder
    @Jacksonized
    @JsonTypeName("backgroundSync")
    @Value
    public static class BackgroundSync implements CommandStoreType {

        public static String getOptionsNameKey() {
            return "commandTypeSyncBackground";
        }

        @Override
        @SneakyThrows
        public void execute(DataStoreEntryRef<CommandStore> ref, Function<ShellControl, String> cmdSupplier) {
            ShellStore store = ref.getStore().getHost().getStore();
            // A new control is opened rather than the shared session; the try block closes it and
            // the started command once execute returns.
            var control = store.shellFunction().control();
            try (control;
                    var pc = control
                    .command(CommandBuilder.of().add(shellControl -> cmdSupplier.apply(shellControl)))
                    .start()) {
                pc.execute();
            } catch (Exception e) {
                // Any exception from opening, running or closing is rethrown as an expected error
                // event.
                throw ErrorEventFactory.expected(e);
            }
        }

        @Override
        public String getSummaryKey() {
            return "syncBackgroundCommand";
        }
    }

    @Builder
    @Jacksonized
    @JsonTypeName("backgroundAsync")
    @Value
    public static class BackgroundAsync implements CommandStoreType {

        public static String getOptionsNameKey() {
            return "commandTypeAsyncBackground";
        }

        @Override
        @SneakyThrows
        public void execute(DataStoreEntryRef<CommandStore> ref, Function<ShellControl, String> cmdSupplier) {
            var host = ref.getStore().getHost();
            ShellStore store = host.getStore();
            // The OS is read from the host's cached system state when present; with no such state
            // it stays null and the threaded path below is taken.
            var os = store instanceof StatefulDataStore<?> s
                            && s.getState() instanceof SystemState systemState
                            ? systemState.getOsType()
                            : null;
            if (os != null && os != OsType.WINDOWS) {
                var control = store.getOrStartSession();
                var script = cmdSupplier.apply(control);
                // Writes the command to a temporary script on the host, then runs that script
                // through the shell dialect's async launch command in the shared session.
                var tempScript = ScriptHelper.createExecScript(control, script);
                var cmd = control.getShellDialect().getOpenScriptCommand(tempScript.toString());
                var c = control.command(control.getShellDialect().launchAsync(cmd, false));
                c.execute();
                return;
            }
            // On Windows or an unknown OS, runs the command in a new shell on a background thread
            // so the caller returns at once; that shell is closed when the command ends.
            ThreadHelper.runFailableAsync(() -> {
                try (var shellControl = store.shellFunction().control()) {
                    shellControl
                            .command(
                                    CommandBuilder.of()
                                            .add(shellControl2 -> cmdSupplier.apply(shellControl2)))
                            .execute();
                }
            });
        }

        @Override
        public String getSummaryKey() {
            return "asyncBackgroundCommand";
        }
    }

    @Builder
    @Jacksonized
    @JsonTypeName("terminal")
    @Value
    public static class Terminal implements CommandStoreType {

        public static String getOptionsNameKey() {
            return "commandTypeTerminalBackground";
        }

        @Override
        @SneakyThrows
        public void execute(DataStoreEntryRef<CommandStore> ref, Function<ShellControl, String> cmdSupplier) {
            var host = ref.getStore().getHost();
            ShellStore store = host.getStore();
            // Uses the host's shared session, started if needed, to build the command that the
            // terminal launch will run.
            var control = store.getOrStartSession();
            TerminalLaunch.builder()
                    .entry(ref.get())
                    .pauseOnExit(true)
                    .command(control.command(CommandBuilder.of().add(s -> cmdSupplier.apply(s))))
                    .launch();
        }

        @Override
        public String getSummaryKey() {
            return "terminalBackgroundCommand";
        }
    }
}
