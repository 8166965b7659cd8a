/*
 * Drives the "container" command-line tool over an existing shell session, giving each command the
 * same error formatter and exception converter. Most operations first run "system start" and then
 * list, start, stop, inspect or follow logs, and a machine flag switches each one between
 * container and machine subcommands. Container and machine listings are parsed from JSON into
 * name-to-state maps, which listStores turns into new store entries carrying a running state.
 * openShell returns a sub-shell whose open functions exec into a container or run a machine
 * interactively.
 */
package io.miraria.ext.proc.applecontainer;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.ContainerStoreState;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import lombok.NonNull;

public class AppleContainerCommandView extends CommandViewBase {

    public AppleContainerCommandView(ShellControl shellControl) {
        super(shellControl);
    }

    private static String formatError(String msg) {
        return msg;
    }

    private static <T extends Throwable> T convertException(T throwable) {
        return ErrorEventFactory.expectedIfContains(throwable);
    }

    @Override
    protected CommandControl build(Consumer<CommandBuilder> builder) {
        var b = CommandBuilder.of().add("container");
        builder.accept(b);
        return shellControl.command(b)
                .withErrorFormatter(AppleContainerCommandView::formatError)
                .withExceptionConverter(AppleContainerCommandView::convertException);
    }

    public AppleContainerCommandView startShell() throws Exception {
        shellControl.start();
        return this;
    }

    /**
     * Runs "container --help" as a single string outside build and without starting the system,
     * returning the result of executeAndCheck.
     */
    public boolean isSupported() throws Exception {
        return shellControl.command("container --help")
                .withErrorFormatter(AppleContainerCommandView::formatError)
                .withExceptionConverter(AppleContainerCommandView::convertException)
                .executeAndCheck();
    }

    /**
     * Starts the system and then takes the first token after "container CLI version ", so
     * "container CLI version 1.2.3 (build x)" gives "1.2.3"; output without that phrase gives an
     * empty result.
     */
    public Optional<String> getVersion() throws Exception {
        startSystem();

        var output = build(cmd -> cmd.add("--version")).readStdoutOrThrow();
        var matcher = Pattern.compile("container CLI version (\\S+)").matcher(output);
        if (matcher.find()) {
            return Optional.of(matcher.group(1));
        }
        return Optional.empty();
    }

    public void startSystem() throws Exception {
        // Called first by getVersion and by each lifecycle, inspect, log and listing method;
        // isSupported and openShell do not call it.
        build(cmd -> cmd.add("system", "start", "--disable-kernel-install")).execute();
    }

    public void runContainer(String name, boolean machine) throws Exception {
        startSystem();

        // A machine is started by running a throwaway sh -c "echo test" inside it, and the method
        // returns after that one run; a container gets "container start <name>".
        if (machine) {
            build(cmd -> cmd.add("machine", "run", "-n").addQuoted(name).add("--", "sh", "-c").addQuoted("echo test"))
                    .execute();
            return;
        }

        build(cmd -> cmd.add("start").addQuoted(name)).execute();
    }

    public void stopContainer(String name, boolean machine) throws Exception {
        startSystem();

        // addIf inserts "machine" only for machines, giving "container stop <name>" or "container
        // machine stop <name>".
        build(cmd -> cmd.addIf(machine, "machine")
                        .add("stop")
                        .addQuoted(name))
                .execute();
    }

    /**
     * Returns the command without running it, so the caller decides how to read it; the inspect
     * action reads its stdout as JSON.
     */
    public CommandControl inspect(String name, boolean machine) throws Exception {
        startSystem();
        return build(cmd -> cmd.addIf(machine, "machine")
                .add("inspect")
                .addQuoted(name));
    }

    /**
     * The "-f" flag follows the log, so the returned command keeps streaming output until it is
     * ended.
     */
    public CommandControl streamLogs(String name, boolean machine) throws Exception {
        startSystem();
        return build(cmd -> cmd.addIf(machine, "machine")
                .add("logs", "-f")
                .addQuoted(name));
    }

    /**
     * Turns every listed container and machine into a new entry named after its store, with a
     * breakout identity of the install and a persistent state that holds the raw state text.
     * Running is true only when that text equals "running" ignoring case, so "Running" gives true
     * and "stopped" gives false.
     */
    public List<DataStoreEntryRef<AppleContainerStore>> listStores(DataStoreEntryRef<AppleContainerInstallStore> install)
            throws Exception {
        startSystem();

        var containers = listContainers().entrySet().stream()
                .map(entry -> {
                    var isRunning = entry.getValue().toLowerCase(Locale.ROOT).equals("running");

                    var store = new AppleContainerStore(
                            install, entry.getKey(), IdentityValue.ofBreakout(install.get()), false);
                    var newEntry = DataStoreEntry.createNew(store.getName(), store);
                    newEntry.setStorePersistentState(ContainerStoreState.builder()
                            .containerState(entry.getValue())
                            .running(isRunning)
                            .build());
                    // Each entry is wrapped in a non-empty Optional, so the following flatMap
                    // keeps every element.
                    return Optional.of(newEntry.<AppleContainerStore>ref());
                })
                .flatMap(Optional::stream)
                .toList();

        var vms = listMachines().entrySet().stream()
                .map(entry -> {
                    var isRunning = entry.getValue().toLowerCase(Locale.ROOT).equals("running");

                    var store = new AppleContainerStore(
                            install, entry.getKey(), IdentityValue.ofBreakout(install.get()), true);
                    var newEntry = DataStoreEntry.createNew(store.getName(), store);
                    newEntry.setStorePersistentState(ContainerStoreState.builder()
                            .containerState(entry.getValue())
                            .running(isRunning)
                            .build());
                    return Optional.of(newEntry.<AppleContainerStore>ref());
                })
                .flatMap(Optional::stream)
                .toList();

        // Machines come first in the result, followed by containers.
        var all = new ArrayList<>(vms);
        all.addAll(containers);
        return all;
    }

    public String getStatus(String container) throws Exception {
        startSystem();
        // A container's state wins over a machine of the same name, and "?" is returned when
        // neither has it; the default argument is evaluated first, so both listings run on every
        // call.
        return listContainers().getOrDefault(container, listMachines().getOrDefault(container, "?"));
    }

    /**
     * Parses "container ls -a --format json" and returns an empty map when the output is not a
     * JSON array. Rows that are not objects are skipped, required throws when a field is missing,
     * and insertion order follows the CLI output. For example,
     * {"status":{"state":"running"},"configuration":{"id":"web"}} maps web to running.
     */
    private Map<String, String> listContainers() throws Exception {
        try (var stdout = build(cmd -> cmd.add("ls", "-a", "--format", "json"))
                .start()) {
            var containers = JacksonMapper.getDefault().readTree(stdout.readStdoutOrThrow());
            if (!containers.isArray()) {
                return Map.of();
            }

            var map = new LinkedHashMap<String, String>();
            for (var row : containers) {
                if (!row.isObject()) {
                    continue;
                }

                var status = row.required("status");
                // status is either a plain value or an object holding "state"; textValue yields
                // null for a value node that is not text, so a numeric status is stored as null.
                var state = status.isValueNode() ? status.textValue() : status.required("state").textValue();
                var config = row.required("configuration");
                var name = config.required("id");
                map.put(name.asText(), state);
            }
            return map;
        }
    }

    /**
     * Same parsing as listContainers, but machine rows are flat: the name is "id" and the state is
     * "status" read with asText.
     */
    private Map<String, String> listMachines() throws Exception {
        try (var stdout = build(cmd -> cmd.add("machine", "list", "--format", "json"))
                .start()) {
            var containers = JacksonMapper.getDefault().readTree(stdout.readStdoutOrThrow());
            if (!containers.isArray()) {
                return Map.of();
            }

            var map = new LinkedHashMap<String, String>();
            for (var row : containers) {
                if (!row.isObject()) {
                    continue;
                }

                var state = row.required("status");
                var name = row.required("id");
                map.put(name.asText(), state.asText());
            }
            return map;
        }
    }

    /**
     * Both open functions are registered on a sub-shell of the current session: the dumb one
     * without a terminal and the terminal one with --tty. The PTY supplier is only read later,
     * when an init command is built.
     */
    @SuppressWarnings("removal")
    public ShellControl openShell(String container, String entry, boolean machine, Supplier<Boolean> usePty) {
        var sub = shellControl.subShell();
        sub.setDumbOpen(createOpenFunction(container, entry, machine, false, usePty));
        sub.setTerminalOpen(createOpenFunction(container, entry, machine, true, usePty));
        return sub.withExceptionConverter(AppleContainerCommandView::convertException);
    }

    private ShellOpenFunction createOpenFunction(
            String container,
            String entry,
            boolean machine,
            boolean terminal,
            Supplier<Boolean> usePty) {
        return new ShellOpenFunction() {

            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                // A machine runs "-- sh"; a container runs "su -l", with entry passed as su's user
                // argument only when it is not null.
                var c = buildCommand(container, machine, terminal);
                if (machine) {
                    c.add("--", "sh");
                } else {
                    c.add("su", "-l");
                    if (entry != null) {
                        c.addQuoted(entry);
                    }
                }
                return c;
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                var c = buildCommand(container, machine, terminal);
                if (machine) {
                    c.add("--", command);
                } else {
                    c.add("su", "-l");
                    if (entry != null) {
                        c.addQuoted(entry);
                    }
                    // The flag is chosen when the command is rendered: "-c" if usePty returns
                    // true, otherwise "--session-command", followed by the command added
                    // literally, e.g. "container exec --interactive web su -l root -c <command>".
                    c.add(cc -> {
                                return usePty.get() ? "-c" : "--session-command";
                            })
                            .addLiteral(command);
                }
                return c;
            }
        };
    }

    private static CommandBuilder buildCommand(String container, boolean machine, boolean terminal) {
        // The machine name comes right after "-n" and before the interactive flags, while the
        // container name follows the flags; "--tty" is included only for terminal opens.
        var c = machine
                ? CommandBuilder.of()
                        .add("container", "machine", "run", "-n")
                        .addQuoted(container)
                        .add("--interactive", terminal ? "--tty" : null)
                : CommandBuilder.of()
                        .add("container", "exec")
                        .add("--interactive", terminal ? "--tty" : null)
                        .addQuoted(container);
        return c;
    }

    @Override
    public CommandView start() throws Exception {
        return startShell();
    }
}
