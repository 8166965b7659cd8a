/*
 * Builds and runs Apple container CLI commands on a given shell session. Each command goes through
 * build, which puts the container binary first, keeps error messages unchanged and runs exceptions
 * through an expected-error converter. Before each start, stop, inspect, log, list, status,
 * version or su-shell call, ensureSystemStarted starts the container system service. Listings
 * parse the JSON output of ls into a map from container id to status. That map answers status
 * lookups and is also used to create new container store entries. createSuShell returns a subshell
 * whose dumb and terminal openings both run su -l inside the container through container exec.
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

public class AppleContainerCommandView extends CommandViewBase {

    public AppleContainerCommandView(ShellControl shellControl) {
        super(shellControl);
    }

    private static String passThroughError(String e) {
        return e;
    }

    /**
     * Returns the result of ErrorEventFactory.expectedIfContains in place of the original
     * throwable.
     */
    private static <T extends Throwable> T toExpectedError(T ex) {
        return ErrorEventFactory.expectedIfContains(ex);
    }

    @Override
    protected CommandControl build(Consumer<CommandBuilder> builder) {
        var base = CommandBuilder.of().add("container");
        // The caller's arguments follow the container prefix; for example, ls --format json
        // becomes container ls --format json.
        builder.accept(base);
        return shellControl.command(base)
                .withErrorFormatter(AppleContainerCommandView::passThroughError)
                .withExceptionConverter(AppleContainerCommandView::toExpectedError);
    }

    public AppleContainerCommandView startShell() throws Exception {
        shellControl.start();
        return this;
    }

    public boolean checkSupported() throws Exception {
        // Runs the help command directly, without ensureSystemStarted, so support can be checked
        // before the system service is started.
        return shellControl.command("container --help")
                .withErrorFormatter(AppleContainerCommandView::passThroughError)
                .withExceptionConverter(AppleContainerCommandView::toExpectedError)
                .executeAndCheck();
    }

    public Optional<String> getVersion() throws Exception {
        ensureSystemStarted();
        var out = build(b -> b.add("--version")).readStdoutOrThrow();
        // Takes the first whitespace-free token after the CLI version text; output without that
        // text gives an empty result rather than an error.
        var matcher = Pattern.compile("container CLI version (\\S+)").matcher(out);
        if (matcher.find()) {
            return Optional.of(matcher.group(1));
        }
        return Optional.empty();
    }

    public void ensureSystemStarted() throws Exception {
        // Runs system start with kernel install disabled on every call, however often callers
        // invoke it.
        build(
                        b -> b.add("system", "start", "--disable-kernel-install"))
                .execute();
    }

    public void startContainer(String containerId) throws Exception {
        ensureSystemStarted();
        build(b -> b.add("start").addQuoted(containerId)).execute();
    }

    public void stopContainer(String containerId) throws Exception {
        ensureSystemStarted();
        build(b -> b.add("stop").addQuoted(containerId)).execute();
    }

    /**
     * Returns the built command without running it, so the caller chooses how to execute it and
     * read its output.
     */
    public CommandControl inspectContainer(String containerId) throws Exception {
        ensureSystemStarted();
        return build(b -> b.add("inspect").addQuoted(containerId));
    }

    public CommandControl containerLogs(String containerId) throws Exception {
        ensureSystemStarted();
        // Built the same way as inspect, with -f so the log output is followed.
        return build(b -> b.add("logs", "-f").addQuoted(containerId));
    }

    public List<DataStoreEntryRef<AppleContainerStore>> listContainers(
            DataStoreEntryRef<AppleContainerEngine> engine) throws Exception {
        ensureSystemStarted();
        var all = listContainerStatuses();
        // Creates one new store entry per listed container, in the JSON order that the
        // LinkedHashMap keeps.
        return all.entrySet().stream()
                .map(entry -> {
                    // Running is a case-insensitive match on running, and the raw text is also
                    // stored as the container state; for example, stopped gives running false with
                    // state stopped.
                    var isRunning = entry.getValue().toLowerCase(Locale.ROOT).equals("running");
                    var store = new AppleContainerStore(engine, entry.getKey(), IdentityValue.ofBreakout(engine.get()));
                    var entry2 = DataStoreEntry.createNew(store.getName(), store);
                    entry2.setStorePersistentState(ContainerStoreState.builder()
                            .containerState(entry.getValue())
                            .running(isRunning)
                            .build());
                    // Each element is wrapped in a present Optional, so the flatMap drops none of
                    // them.
                    return Optional.of(entry2.ref());
                })
                .flatMap(Optional::stream)
                .toList();
    }

    public String getStatus(String containerId) throws Exception {
        ensureSystemStarted();
        var all = listContainerStatuses();
        // A container id missing from the listing reports ?.
        return all.getOrDefault(containerId, "?");
    }

    // Maps each container id to its status
    private Map<String, String> listContainerStatuses() throws Exception {
        // try-with-resources closes the started ls command once its output has been read.
        try (var c = build(b -> b.add("ls", "--format", "json")).start()) {
            var output = c.readStdoutOrThrow();
	        var rootNode = JacksonMapper.getDefault().readTree(output);

	        // A root that is not an array gives an empty map instead of an error.
	        if (!rootNode.isArray()) {
		        return Map.of();
	        }

	        var statuses = new LinkedHashMap<String, String>();
	        for (var item : rootNode) {
		        if (!item.isObject()) {
			        continue;
		        }

		        // required throws when status or configuration.id is missing, so one malformed
		        // object fails the whole listing; a repeated id keeps the later status.
		        var status = item.required("status").asText();
		        var containerId = item.required("configuration").required("id").asText();
		        statuses.put(containerId, status);
	        }

	        return statuses;
        }
    }

    public ShellControl createSuShell(String containerId, String containerUser, Supplier<Boolean> commandFlagSupplier)
            throws Exception {
        ensureSystemStarted();
        // Dumb sessions are opened without a TTY, terminal sessions with one
        var subSession = shellControl.subShell();
        subSession.setDumbOpen(createSuOpenFunction(containerId, containerUser, false, commandFlagSupplier));
        subSession.setTerminalOpen(createSuOpenFunction(containerId, containerUser, true, commandFlagSupplier));
        return subSession.withExceptionConverter(AppleContainerCommandView::toExpectedError);
    }

    /**
     * cmd selects the terminal variant, which adds --tty to container exec.
     */
    private ShellOpenFunction createSuOpenFunction(
            String containerId, String containerUser, boolean cmd, Supplier<Boolean> commandFlagSupplier) {
        return new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                var b = containerExecBuilder(containerId, cmd).add("su", "-l");
                if (containerUser != null) {
                    b.addQuoted(containerUser);
                }
                return b;
            }

            @Override
            public @NonNull CommandBuilder prepareWithInitCommand(@NonNull String command) {
                var b = containerExecBuilder(containerId, cmd).add("su", "-l");
                if (containerUser != null) {
                    b.addQuoted(containerUser);
                }
                // The supplier chooses -c or --session-command when the command is rendered for a
                // shell, not when this open function is created.
                b.add(sc -> {
                            var shouldUseCommand = commandFlagSupplier.get();
                            return shouldUseCommand ? "-c" : "--session-command";
                        })
                        .addLiteral(command);
                return b;
            }
        };
    }

    private static CommandBuilder containerExecBuilder(String containerId, boolean cmd) {
        return CommandBuilder.of()
                .add("container", "exec", "--interactive", cmd ? "--tty" : null)
                .addQuoted(containerId);
    }

    @Override
    public CommandView start() throws Exception {
        // Starts the underlying shell and returns this view.
        return startShell();
    }
}
