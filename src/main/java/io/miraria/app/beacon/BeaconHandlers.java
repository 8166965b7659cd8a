/*
 * Wires every beacon exchange to the daemon's logic on the AppBeaconServer. register wraps each
 * handler in the HTTP handling, and the handlers switch the operation mode, stop the daemon, open
 * URLs and files, answer askpass prompts from pending secret requests, and prepare terminal
 * launches. The terminal exchanges share TerminalLaunchRequest state: a launch creates a request
 * and prepares it in the background, and later register, prepare, wait and launch calls find it by
 * its id. findShellEntry resolves a typed connection name and also serves the MCP tool.
 */
package io.miraria.app.beacon;

import io.miraria.app.action.LauncherUrlProvider;
import io.miraria.app.beacon.api.AskpassExchange;
import io.miraria.app.beacon.api.DaemonModeExchange;
import io.miraria.app.beacon.api.DaemonOpenExchange;
import io.miraria.app.beacon.api.DaemonStatusExchange;
import io.miraria.app.beacon.api.DaemonStopExchange;
import io.miraria.app.beacon.api.SshLaunchExchange;
import io.miraria.app.beacon.api.TerminalExternalLaunchExchange;
import io.miraria.app.beacon.api.TerminalLaunchExchange;
import io.miraria.app.beacon.api.TerminalPrepareExchange;
import io.miraria.app.beacon.api.TerminalRegisterExchange;
import io.miraria.app.beacon.api.TerminalWaitExchange;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ScriptHelper;
import io.miraria.app.process.TerminalInitFunction;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.terminal.TerminalLaunchRequest;
import io.miraria.app.util.MiraRiaDaemonMode;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FailableFunction;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.JacksonMapper;
import io.miraria.core.OsType;

import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The daemon's side of the beacon API: one handler for each exchange of {@link BeaconInterface#getAll()}. A GET of a
 * path answers at once that the daemon listens; the exchanges but the askpass answer once the start is done.
 */
public final class BeaconHandlers {

    private BeaconHandlers() {}

    public static void registerAll(AppBeaconServer server) {
        register(server, new DaemonStatusExchange(), r -> DaemonStatusExchange.Response.builder()
                .mode(AppOperationMode.get().getId())
                .build());
        register(server, new DaemonModeExchange(), r -> {
            // The requested mode's name is used as a mode id. The reply names the mode in effect
            // afterwards, and if no daemon mode has that id, orElseThrow makes the request fail
            // with 400.
            AppOperationMode.switchTo(AppOperationMode.byId(r.getMode().getName()));
            return DaemonModeExchange.Response.builder()
                    .usedMode(MiraRiaDaemonMode.byName(AppOperationMode.get().getId()).orElseThrow())
                    .build();
        });
        register(server, new DaemonStopExchange(), r -> {
            // The reply goes out first; the 200 ms pause before shutdown and exit gives the
            // exchange time to reach the client.
            ThreadHelper.runAsync(() -> {
                ThreadHelper.sleep(200);
                AppOperationMode.shutdown();
                System.exit(0);
            });
            return DaemonStopExchange.Response.builder().success(true).build();
        });
        register(server, new DaemonOpenExchange(), r -> {
            AppOperationMode.switchTo(AppOperationMode.GUI);
            // Arguments are opened in order. One whose scheme has no provider throws, so the
            // remaining arguments are skipped and the request fails.
            if (r.getArguments() != null) {
                r.getArguments().forEach(BeaconHandlers::openUrl);
            }
            return DaemonOpenExchange.Response.builder().restartRequired(false).build();
        });
        register(server, new AskpassExchange(), r -> {
            var progress = SecretManager.getProgress(r.getRequest())
                    .orElseThrow(() -> new IllegalArgumentException("Unknown askpass request " + r.getRequest()));
            var secret = progress.process(r.getPrompt());
            // A prompt that the pending request can't answer fails the exchange instead of sending
            // an empty value.
            if (secret == null) {
                throw new IllegalStateException("No secret available for " + r.getPrompt());
            }
            return AskpassExchange.Response.builder()
                    .value(InPlaceSecretValue.of(secret.getSecret()))
                    .build();
        });
        register(server, new TerminalExternalLaunchExchange(), r -> TerminalExternalLaunchExchange.Response.builder()
                .command(launchInTerminal(findShellEntry(r.getConnection()), r.getArguments()))
                .build());
        register(server, new SshLaunchExchange(), r -> SshLaunchExchange.Response.builder()
                .command(launchInTerminal(
                        r.getArguments() != null
                                ? findShellEntry(r.getArguments())
                                : DataStorage.get().local(),
                        List.of()))
                .build());
        register(server, new TerminalRegisterExchange(), r -> {
            TerminalLaunchRequest.get(r.getRequest()).register(r.getPid());
            return TerminalRegisterExchange.Response.builder().build();
        });
        register(server, new TerminalPrepareExchange(), r -> {
            TerminalLaunchRequest.get(r.getRequest()).register(r.getPid());
            // Windows terminals are reported as lacking Unicode and escape sequence support; all
            // others as having both.
            var windows = OsType.ofLocal() == OsType.WINDOWS;
            return TerminalPrepareExchange.Response.builder()
                    .supportsUnicode(!windows)
                    .supportsEscapeSequences(!windows)
                    .build();
        });
        register(server, new TerminalWaitExchange(), r -> {
            // Blocks until the background preparation in launchInTerminal completes or fails the
            // request.
            TerminalLaunchRequest.get(r.getRequest()).waitForTarget();
            return TerminalWaitExchange.Response.builder().build();
        });
        register(server, new TerminalLaunchExchange(), r -> TerminalLaunchExchange.Response.builder()
                .targetFile(TerminalLaunchRequest.get(r.getRequest()).waitForTarget())
                .build());
    }

    private static <T> void register(
            AppBeaconServer server, BeaconInterface<T> iface, FailableFunction<T, Object, Exception> handler) {
        server.addHandler(iface.getPath(), exchange -> {
            int code;
            byte[] body;
            // try-with-resources closes the exchange on every path, including the early return.
            try (exchange) {
                // A GET, or any method other than POST, gets 200 with no body and skips the
                // startup wait; BeaconServer.isReachable relies on this to detect a daemon that is
                // still starting.
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(200, -1);
                    return;
                }
                try {
                    if (!(iface instanceof AskpassExchange)) {
                        AppOperationMode.waitForStartup();
                    }
                    var request = JacksonMapper.getDefault().readValue(exchange.getRequestBody(), iface.getRequestClass());
                    body = JacksonMapper.getDefault().writeValueAsBytes(handler.apply(request));
                    code = 200;
                } catch (Exception e) {
                    TrackEvent.withWarn("Beacon request failed")
                            .tag("path", iface.getPath())
                            .tag("error", e.toString())
                            .handle();
                    var message = e.getMessage() != null ? e.getMessage() : e.toString();
                    body = JacksonMapper.getDefault().writeValueAsBytes(Map.of("message", message));
                    code = 400;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                // The length goes in the headers before the body, so the whole reply is serialised
                // first.
                exchange.sendResponseHeaders(code, body.length);
                exchange.getResponseBody().write(body);
            }
        });
    }

    /**
     * Prepares the entry's shell for the launch request in the background and returns the local command that runs
     * the dialect's launcher script, which waits for that preparation in the calling terminal.
     */
    private static List<String> launchInTerminal(DataStoreEntry entry, List<String> arguments) throws Exception {
        var local = LocalShell.getShell();
        var dialect = local.getShellDialect();
        var request = TerminalLaunchRequest.create();
        ThreadHelper.runAsync(() -> {
            try {
                var control = ProcessControlProvider.get().replace(entry.<ShellStore>ref()).getStore().standaloneControl();
                var config = TerminalInitScriptConfig.ofName(entry.getName());
                // With no arguments the shell opens as it is. Otherwise the arguments, joined by
                // single spaces, run as the first command: [ls, -la] runs "ls -la".
                var toExecute = arguments == null || arguments.isEmpty()
                        ? control.prepareTerminalOpen(config, WorkingDirectoryFunction.none())
                        : control.prepareIntermediateTerminalOpen(
                                TerminalInitFunction.fixed(String.join(" ", arguments)),
                                config,
                                WorkingDirectoryFunction.none());
                // Completing hands the waiting side a local script that runs the prepared command.
                // Any Throwable, including an Error, is passed to request.fail rather than being
                // lost in the background thread.
                request.complete(ScriptHelper.createExecScript(dialect, local, toExecute).asLocalPath());
            } catch (Throwable t) {
                request.fail(t);
            }
        });
        var launcher = ScriptHelper.createExecScript(
                dialect, local, dialect.terminalLauncherScript(request.getRequest(), entry.getName(), false));
        // The command is the local shell's executable followed by the path of the launcher script.
        return List.of(dialect.getExecutableName(), launcher.toString());
    }

    /**
     * Finds the shell connection for a name: its full name (parent/child), its own name, a glob on either, or else
     * the shortest one whose name contains it.
     */
    static DataStoreEntry findShellEntry(String name) {
        var storage = DataStorage.get();
        var candidates = new ArrayList<DataStoreEntry>();
        // Only entries whose store is a ShellStore are candidates.
        for (var e : storage.getStoreEntries()) {
            if (e.getStore() instanceof ShellStore) {
                candidates.add(e);
            }
        }

        // Matching ignores case and surrounding space: " Prod/Web " is looked up as "prod/web".
        var query = name.strip().toLowerCase(Locale.ROOT);
        var glob = query.contains("*") || query.contains("?")
                ? FileSystems.getDefault().getPathMatcher("glob:" + query)
                : null;
        // The passes run in order and the first one that finds something wins: exact full or own
        // name, then glob, then a substring of the full name, where the shortest match is chosen.
        // For example, "we" picks "prod/web" (8 chars) over "prod/webserver" (14). An empty query
        // is a substring of every name, so it yields the shortest full name.
        return candidates.stream()
                .filter(e -> fullName(e).equals(query) || e.getName().toLowerCase(Locale.ROOT).equals(query))
                .findFirst()
                .or(() -> candidates.stream()
                        .filter(e -> glob != null
                                && (glob.matches(java.nio.file.Path.of(fullName(e)))
                                        || glob.matches(java.nio.file.Path.of(e.getName().toLowerCase(Locale.ROOT)))))
                        .findFirst())
                .or(() -> candidates.stream()
                        .filter(e -> fullName(e).contains(query))
                        .min(Comparator.comparingInt(e -> fullName(e).length())))
                .orElseThrow(() -> new IllegalArgumentException("No connection found for " + name));
    }

    /**
     * Runs the action of a URL that the program is opened with, for example {@code ssh://user@host:22}.
     */
    private static void openUrl(String argument) {
        // A path to an existing .rdp file is imported in the background rather than parsed as a
        // URL.
        if (argument.endsWith(".rdp") && Files.isRegularFile(Path.of(argument))) {
            ThreadHelper.runFailableAsync(() -> ProcessControlProvider.get().importRdpFile(Path.of(argument)));
            return;
        }
        var uri = URI.create(argument);
        // A string without a scheme, such as a bare file name, is ignored.
        if (uri.getScheme() == null) {
            return;
        }
        LauncherUrlProvider.byScheme(uri.getScheme())
                .orElseThrow(() -> new IllegalArgumentException("No action for URL " + argument))
                .createAction(uri)
                .executeAsync();
    }

    private static String fullName(DataStoreEntry entry) {
        var names = new ArrayList<String>();
        // Walks up through the parent UUIDs until an entry has no parent or its parent isn't in
        // storage, putting each name in front: web under prod gives "prod/web".
        for (var e = entry; e != null; e = e.getParentUuid() != null
                ? DataStorage.get().getStoreEntryIfPresent(e.getParentUuid()).orElse(null)
                : null) {
            names.addFirst(e.getName());
        }
        return String.join("/", names).toLowerCase(Locale.ROOT);
    }
}
