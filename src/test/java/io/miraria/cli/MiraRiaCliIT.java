/*
 * Runs the packaged start script under target as separate processes, the way a user calls the
 * command line, and checks exit codes, stdout and stderr. Each process gets the test's temporary
 * data directory through JAVA_TOOL_OPTIONS and, where given, the port chosen before each test, so
 * the daemon it starts or reaches belongs to this test alone. After each test the daemon on that
 * port is stopped. Commands that need a terminal go through script, which gives them a pseudo
 * terminal. The askpass test instead starts the daemon inside this JVM, so that a prompt can be
 * registered on it directly.
 */
package io.miraria.cli;

import io.miraria.app.beacon.AppBeaconServer;
import io.miraria.app.core.MiraRiaDaemon;
import io.miraria.app.process.CountDown;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.secret.SecretManager;
import io.miraria.core.InPlaceSecretValue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The command line client and the daemon, started from the start script of the package as the README gives it.
 */
class MiraRiaCliIT {

    /**
     * Resolved against the working directory, so the tests expect the package to be built under
     * target first.
     */
    private static final Path CLI = Path.of("target", "bin", "miraria").toAbsolutePath();

    @TempDir
    Path dataDir;

    /**
     * Holds the whole option, --port=N, not only the number; code that needs the number strips the
     * prefix.
     */
    private String port;

    record Result(int code, String out, String err) {}

    @BeforeEach
    void choosePort() throws IOException {
        // Port 0 lets the system choose a free port. The socket is closed right away so that the
        // daemon can bind that port.
        try (var socket = new ServerSocket(0)) {
            port = "--port=" + socket.getLocalPort();
        }
    }

    @AfterEach
    void stopDaemon() throws Exception {
        // Runs after every test, including tests that never started a daemon; its result is
        // ignored.
        run(null, "daemon", "stop", port);
    }

    private Result run(String stdin, String... args) throws Exception {
        var command = new ArrayList<String>();
        command.add(CLI.toString());
        command.addAll(List.of(args));
        return start(command, stdin);
    }

    /**
     * Runs the command line in a pseudo terminal, as a user types it into a terminal.
     */
    private Result runInTerminal(String stdin, String commandLine) throws Exception {
        // script runs the command line through a shell in a pseudo terminal. -q keeps its own
        // messages out, -e returns the child's exit code, and /dev/null as the typescript file
        // keeps nothing recorded. The command line is split by that shell, so arguments must not
        // contain spaces.
        return start(List.of("script", "-qec", CLI + " " + commandLine, "/dev/null"), stdin);
    }

    private Result start(List<String> command, String stdin) throws Exception {
        return start(command, stdin, Map.of());
    }

    private Result start(List<String> command, String stdin, Map<String, String> environment) throws Exception {
        var builder = new ProcessBuilder(command);
        builder.environment().putAll(environment);
        // Put after the caller's environment, so the data directory can't be overridden by it; the
        // JVM that the script starts reads these options as system properties.
        builder.environment().put("JAVA_TOOL_OPTIONS", "-Dio.miraria.app.dataDir=" + dataDir);
        var process = builder.start();
        // The child's stdin is closed in every case, so it sees end of input instead of waiting
        // for more.
        try (var in = process.getOutputStream()) {
            if (stdin != null) {
                in.write(stdin.getBytes(StandardCharsets.UTF_8));
            }
        }
        var err = new String[1];
        // stderr is drained on its own thread while stdout is read here, so neither pipe fills up
        // and blocks the child. The one-element array carries the text out of the lambda.
        var errReader = Thread.ofVirtual().start(() -> {
            try {
                err[0] = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                err[0] = e.toString();
            }
        });
        var out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Fails the test if the process hasn't exited within 120 seconds after its stdout closed.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        // The join makes err[0] set before it is read.
        errReader.join();
        return new Result(process.exitValue(), out, err[0]);
    }

    @Test
    void daemonStartsSwitchesModeAndStops() throws Exception {
        assertEquals("MiraRia daemon is not running", run(null, "daemon", "status", port).out().strip());

        // Switching the mode starts the daemon when none is running, and the command exits with 0.
        var started = run(null, "daemon", "mode", "background", port);
        assertEquals(0, started.code(), started.err());
        assertTrue(started.out().contains("switched to operation mode background"), started.out());
        assertTrue(run(null, "daemon", "status", port).out().contains("running in operation mode background"));

        run(null, "daemon", "mode", "tray", port);
        assertTrue(run(null, "daemon", "status", port).out().contains("running in operation mode tray"));

        assertTrue(run(null, "daemon", "stop", port).out().contains("MiraRia daemon stopped"));
        assertEquals("MiraRia daemon is not running", run(null, "daemon", "status", port).out().strip());
        // The daemon created its storage in the data directory that JAVA_TOOL_OPTIONS passed.
        assertTrue(Files.isDirectory(dataDir.resolve("storage")));
    }

    @Test
    void beaconSendsRawRequestsAndRefusesUnknownPaths() throws Exception {
        run(null, "daemon", "mode", "background", port);

        // The stdin text is sent as the request body to the given path.
        var status = run("{}", "daemon", "beacon", "/status", port);
        assertTrue(status.out().contains("{\"mode\":\"background\"}"), status.out());

        var unknown = run("{}", "daemon", "beacon", "/nothing", port);
        assertNotEquals(0, unknown.code());
        assertTrue(unknown.err().contains("Unknown path /nothing"), unknown.err());
    }

    @Test
    void openStartsTheDaemonOnTheGivenDataDir() throws Exception {
        var other = dataDir.resolve("other");
        // -d names another data directory, which the daemon started by open uses instead of the
        // one from JAVA_TOOL_OPTIONS.
        var opened = run(null, "open", "-d", other.toString(), port);
        assertEquals(0, opened.code(), opened.err());
        assertTrue(Files.isDirectory(other.resolve("storage")));
        assertTrue(run(null, "daemon", "status", port).out().contains("running in operation mode gui"));
    }

    @Test
    void launchRunsTheConnectionsShellInThisTerminal() throws Exception {
        // The words after the connection name are run in that connection's shell, whose output
        // lands on script's stdout.
        var launched = runInTerminal(null, "launch local " + port + " echo launched-in-shell");
        assertTrue(launched.out().contains("launched-in-shell"), launched.out());

        var unknown = runInTerminal(null, "launch nothing " + port);
        assertTrue(unknown.out().contains("No connection found for nothing"), unknown.out());
    }

    @Test
    void terminalCleanStripsEscapeSequences() throws Exception {
        // Trace: the SGR codes around bold go and the carriage return is dropped, giving bold and
        // a newline; the title sequence ended by BEL goes, leaving plain and a newline.
        var cleaned = run("\033[1mbold\033[0m\r\n\033]0;title\007plain\n", "terminal-clean");
        assertEquals("bold\nplain\n", cleaned.out());
    }

    @Test
    void sshLaunchGetsItsCommandFromTheDaemon() throws Exception {
        run(null, "daemon", "mode", "background", port);
        // The shell expands $((6*7)) to 42, so ssh-42 shows only if a shell ran the typed line;
        // the terminal's echo of the input contains no ssh-42.
        var launched = runInTerminal("echo ssh-$((6*7))\nexit\n", "ssh-launch " + port + " local");
        assertTrue(launched.out().contains("ssh-42"), launched.out());

        // This request UUID was never registered, so the daemon refuses it.
        var helpers = run(null, "terminal-register", "--request", "00000000-0000-0000-0000-000000000001", port);
        assertNotEquals(0, helpers.code());
        assertTrue(helpers.err().contains("Unknown terminal launch request"), helpers.err());
    }

    @Test
    void askpassAnswersThePromptThatTheDaemonHolds() throws Exception {
        // The daemon runs inside this JVM on the test's port, so that the askpass request
        // registered below lives in the process that answers the command line.
        System.setProperty(AppBeaconServer.PORT_PROPERTY, port.substring("--port=".length()));
        System.setProperty(MiraRiaDaemon.MODE_PROPERTY, "background");
        MiraRiaDaemon.main(new String[0]);
        try {
            var request = UUID.randomUUID();
            var password = new SecretInPlaceStrategy(InPlaceSecretValue.of("s3cret"));
            // Registers the request with the in-place password as its answer.
            SecretManager.expectAskpass(
                    request, UUID.randomUUID(), List.of(password.query()), null, List.of(), List.of(), CountDown.of(), false);

            // As sudo runs it for SUDO_ASKPASS: the prompt as its argument, the request and port in the environment
            var answer = start(
                    List.of(CLI.toString(), "[sudo] password:"),
                    null,
                    Map.of("ASKPASS_REQUEST", request.toString(), "MIRARIA_BEACON_PORT", port.substring(7)));
            // strip removes the newline printed after the answer.
            assertEquals("s3cret", answer.out().strip(), answer.err());

            // A UUID that was never registered is refused with a non-zero exit code.
            var unknown = run(null, "askpass", port, "--request", UUID.randomUUID().toString(), "Password:");
            assertNotEquals(0, unknown.code());
            assertTrue(unknown.err().contains("Unknown askpass request"), unknown.err());
        } finally {
            // Resets the beacon server that main started in this JVM, even when an assertion
            // failed.
            AppBeaconServer.reset();
        }
    }
}
