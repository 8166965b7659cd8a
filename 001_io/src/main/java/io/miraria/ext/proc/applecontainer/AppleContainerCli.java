/*
 * Drives the `container` command-line tool through a ShellControl so stores and actions can query
 * and control containers on a host. Commands made with build are prefixed with "container" and
 * share an error formatter and an exception converter that passes failures through
 * ErrorEventFactory.expectedIfContains. Most operations call startSystem first so the system
 * service is up before the real command runs. Listing parses "ls --format json" into a
 * name-to-status map, and openSubShell builds a nested shell that enters a container through
 * "container exec" and a login su.
 */
package io.miraria.ext.proc.applecontainer;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import lombok.NonNull;

public class AppleContainerCli extends CommandViewBase {

    public AppleContainerCli(ShellControl shellControl) {
        super(shellControl);
    }

    private static String formatError(String s) {
        return s;
    }

    private static <T extends Throwable> T markExpected(T t) {
        return ErrorEventFactory.expectedIfContains(t);
    }

    @Override
    protected CommandControl build(Consumer<CommandBuilder> builder) {
        // Every subcommand gets the tool name in front, so the lambda in getVersion that adds
        // "--version" runs "container --version".
        var full = CommandBuilder.of().add("container");
        builder.accept(full);
        return shellControl
                .command(full)
                .withErrorFormatter(AppleContainerCli::formatError)
                .withExceptionConverter(AppleContainerCli::markExpected);
    }

    public AppleContainerCli startShell() throws Exception {
        shellControl.start();
        return this;
    }

    /**
     * Bypasses build but applies the same formatter and converter, and does not call startSystem,
     * so it only reports as a boolean whether the help command succeeds.
     */
    public boolean isAvailable() throws Exception {
        return shellControl
                .command("container --help")
                .withErrorFormatter(AppleContainerCli::formatError)
                .withExceptionConverter(AppleContainerCli::markExpected)
                .executeAndCheck();
    }

    public Optional<String> getVersion() throws Exception {
        startSystem();

        var out = build(setup -> setup.add("--version")).readStdoutOrThrow();

        // Output contains "container CLI version X.Y.Z"
        var pattern = Pattern.compile("container CLI version (\\S+)");
        var m = pattern.matcher(out);
        // find tolerates text around the phrase: output "container CLI version 0.5.0" yields
        // "0.5.0", while output lacking the phrase yields empty.
        if (m.find()) {
            return Optional.of(m.group(1));
        }

        return Optional.empty();
    }

    /** Starts the container system service without installing a kernel. */
    public void startSystem() throws Exception {
        // getVersion, the start, stop, inspect and logs methods, listContainers, getStatus and
        // openSubShell each call this first, so the start command is sent once per such call.
        build(setup -> setup.add("system", "start", "--disable-kernel-install")).execute();
    }

    public void startContainer(String containerName) throws Exception {
        startSystem();
        build(setup -> setup.add("start").addQuoted(containerName)).execute();
    }

    public void stopContainer(String containerName) throws Exception {
        startSystem();
        build(setup -> setup.add("stop").addQuoted(containerName)).execute();
    }

    public CommandControl inspectContainer(String containerName) throws Exception {
        startSystem();
        // Returned unstarted so the caller chooses how to run it; the inspect action reads its
        // stdout, and the logs action hands its command to a terminal.
        return build(setup -> setup.add("inspect").addQuoted(containerName));
    }

    public CommandControl containerLogs(String containerName) throws Exception {
        startSystem();
        return build(setup -> setup.add("logs", "-f").addQuoted(containerName));
    }

    public List<DataStoreEntryRef<AppleContainerStore>> listContainers(
            DataStoreEntryRef<AppleContainerInstallStore> install) throws Exception {
        startSystem();
        return listContainerStatuses()
                .entrySet()
                .stream()
                .map(e -> {
                    // Status is compared case-insensitively with Locale.ROOT, so "RUNNING" also
                    // counts as running, while the raw string is kept as containerState. Each
                    // container becomes a new entry named by its id, with an identity from
                    // IdentityValue.ofBreakout on the install entry.
                    var running = e.getValue().toLowerCase(Locale.ROOT).equals("running");
                    var store = new AppleContainerStore(install, e.getKey(), IdentityValue.ofBreakout(install.get()));
                    var apple = DataStoreEntry.createNew(store.getName(), store);
                    apple.setStorePersistentState(ContainerStoreState.builder()
                            .containerState(e.getValue())
                            .running(running)
                            .build());
                    return Optional.of(apple.ref());
                })
                .flatMap(Optional::stream)
                .toList();
    }

    public String getStatus(String containerName) throws Exception {
        startSystem();
        var list = listContainerStatuses();
        // A name missing from the listing yields "?" instead of null.
        return list.getOrDefault(containerName, "?");
    }

    private Map<String, String> listContainerStatuses() throws Exception {
        // try-with-resources closes the started command once the output is read or when parsing
        // throws.
        try (var control = build(setup -> setup.add("ls", "--format", "json")).start()) {
            var s = control.readStdoutOrThrow();
            var json = JacksonMapper.getDefault().readTree(s);
            if (!json.isArray()) {
                // A top-level value that is not an array means no containers rather than an error.
                return Map.of();
            }
            var map = new LinkedHashMap<String, String>();
            for (var node : json) {
                if (!node.isObject()) {
                    // Non-object elements are skipped, but an object missing status or
                    // configuration.id makes required throw.
                    continue;
                }
                var status = node.required("status").asText();
                var name = node.required("configuration").required("id").asText();
                // LinkedHashMap keeps the CLI's order, and a repeated id keeps its first position
                // but takes the later status. Example: an element with status "running" and
                // configuration.id "web" maps web to running.
                map.put(name, status);
            }
            return map;
        }
    }

    public ShellControl openSubShell(String container, String user, Supplier<Boolean> unixLifeCycle) throws Exception {
        startSystem();
        var sc = shellControl.subShell();
        // The two open functions differ only in the tty flag: the dumb open runs exec without
        // --tty, and the terminal open requests one.
        sc.setDumbOpen(createShellOpenFunction(container, user, false, unixLifeCycle));
        sc.setTerminalOpen(createShellOpenFunction(container, user, true, unixLifeCycle));
        return sc.withExceptionConverter(AppleContainerCli::markExpected);
    }

    private ShellOpenFunction createShellOpenFunction(
            String container, String user, boolean tty, Supplier<Boolean> unixLifeCycle) {
        return new ShellOpenFunction() {

            @Override
            public final CommandBuilder prepareWithoutInitCommand() {
                // su -l opens a login shell in the container, as the given user or, when user is
                // null, with no user argument.
                var cb = execCommand(container, tty).add("su", "-l");
                if (user != null) {
                    cb.addQuoted(user);
                }
                return cb;
            }

            @Override
            public final CommandBuilder prepareWithInitCommand(@NonNull String command) {
                var cb = execCommand(container, tty).add("su", "-l");
                if (user != null) {
                    cb.addQuoted(user);
                }
                // The flag is chosen when the command is built, not here: a true supplier gives su
                // -c, false gives --session-command, and the command text follows via addLiteral.
                return cb.add(sc -> {
                    var useCommand = unixLifeCycle.get();
                    if (useCommand) {
                        return "-c";
                    } else {
                        return "--session-command";
                    }
                }).addLiteral(command);
            }
        };
    }

    private static CommandBuilder execCommand(String container, boolean tty) {
        return CommandBuilder.of()
                .add("container", "exec", "--interactive", tty ? "--tty" : null)
                .addQuoted(container);
    }

    @Override
    public CommandView start() throws Exception {
        return startShell();
    }
}
