/*
 * Base for CLI commands that talk to the daemon. Picocli calls call(), which checks that the
 * daemon answers on the chosen port and starts it if the subclass allows, then opens a connection
 * and hands it to execute(). Subclasses tune this through the startDaemonIfNeeded,
 * printDaemonStatus and getDefaultStartupMode hooks. They may also queue extra daemon settings
 * with addDaemonArgument before the daemon is started. Any exception becomes a message on stderr
 * and exit code 1.
 */
package io.miraria.cli;

import io.miraria.app.beacon.AppBeaconServer;
import io.miraria.app.beacon.BeaconServer;
import io.miraria.app.core.AppInstallation;
import io.miraria.app.core.MiraRiaDaemon;
import io.miraria.app.util.MiraRiaDaemonMode;
import io.miraria.app.util.ThreadHelper;
import io.miraria.cli.util.DaemonConnection;
import io.miraria.cli.util.HelpMixin;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

public abstract class BaseCommand implements Callable<Integer> {

    private static final int DAEMON_STARTUP_TIMEOUT_SECONDS = 120;

    /**
     * Settings passed to a newly started daemon as -D system properties; only startDaemon reads
     * them, so they must be added before runCommand.
     */
    private final List<String> daemonArguments = new ArrayList<>();

    @CommandLine.Mixin
    private HelpMixin help;

    @CommandLine.Option(
            names = {"--port"},
            paramLabel = "<port>",
            description = "The port of the MiraRia daemon's API on localhost")
    protected int port = BeaconServer.determinePort();

    /**
     * Wraps the text in ANSI bold and reset sequences, but returns it unchanged when there is no
     * console or it is not a terminal, so piped output stays plain.
     */
    protected static String highlight(String text) {
        var console = System.console();
        if (console == null || !console.isTerminal()) {
            return text;
        }
        return "\033[1m" + text + "\033[0m";
    }

    protected void addDaemonArgument(String argument) {
        daemonArguments.add(argument);
    }

    protected boolean startDaemonIfNeeded() {
        return true;
    }

    protected boolean printDaemonStatus() {
        return true;
    }

    protected MiraRiaDaemonMode getDefaultStartupMode() {
        return MiraRiaDaemonMode.GUI;
    }

    protected abstract void execute(DaemonConnection con) throws Exception;

    @Override
    public Integer call() {
        try {
            return runCommand();
        } catch (Exception e) {
            // Falls back to toString when the exception has no message, so the user still sees its
            // type.
            var message = e.getMessage() != null ? e.getMessage() : e.toString();
            System.err.println(message);
            return 1;
        }
    }

    protected int runCommand() throws Exception {
        if (!BeaconServer.isReachable(port)) {
            if (!startDaemonIfNeeded()) {
                System.err.println("MiraRia daemon is not running");
                return 1;
            }

            startDaemon();
        }

        var con = DaemonConnection.connect(port);
        execute(con);
        return 0;
    }

    private void startDaemon() throws Exception {
        var mode = getDefaultStartupMode();
        if (printDaemonStatus()) {
            System.err.println("Starting MiraRia daemon in operation mode " + highlight(mode.getName()) + " ...");
        }

        // Starts the daemon with the same Java runtime and class path as this CLI, passing the
        // port, installation directory and mode as system properties.
        var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        var command = new ArrayList<String>();
        // Where setsid exists, the daemon runs in a new session, so it is not tied to the terminal
        // that ran this command.
        if (Files.isExecutable(Path.of("/usr/bin/setsid"))) {
            command.add("/usr/bin/setsid");
        }
        command.add(java);
        command.add("--add-opens");
        command.add("java.base/java.io=ALL-UNNAMED");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("-D" + AppBeaconServer.PORT_PROPERTY + "=" + port);
        command.add("-D" + AppInstallation.INSTALLATION_DIR_PROPERTY + "="
                + AppInstallation.ofCurrent().getBaseInstallationPath());
        command.add("-D" + MiraRiaDaemon.MODE_PROPERTY + "=" + mode.getName());
        for (var argument : daemonArguments) {
            command.add(toJvmProperty(argument));
        }
        command.add(MiraRiaDaemon.class.getName());

        // Output and errors go to a per-port log in the temp directory, and stdin reads from
        // /dev/null, so the child does not read from this console.
        var log = new File(System.getProperty("java.io.tmpdir"), "miraria-daemon-" + port + ".log");
        var process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(log)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                .start();

        // Polls every 200 ms for up to 120 seconds.
        var deadline = System.currentTimeMillis() + DAEMON_STARTUP_TIMEOUT_SECONDS * 1000L;
        while (!BeaconServer.isReachable(port)) {
            // A dead process only counts as a failure while the port is still unreachable, so a
            // port that came up just as the process ended is accepted.
            if (!process.isAlive() && !BeaconServer.isReachable(port)) {
                throw new IllegalStateException(
                        "MiraRia daemon exited with code " + process.exitValue() + " during startup, see " + log);
            }
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("MiraRia daemon did not start within "
                        + DAEMON_STARTUP_TIMEOUT_SECONDS + " seconds, see " + log);
            }
            ThreadHelper.sleep(200);
        }

        if (printDaemonStatus()) {
            System.err.println("MiraRia daemon is running");
        }
    }

    /**
     * Accepts the argument with or without the -D prefix and drops one pair of quotes around the
     * value: foo="a b" gives -Dfoo=a b, and -Dflag gives -Dflag.
     */
    private static String toJvmProperty(String argument) {
        var property = argument.startsWith("-D") ? argument.substring(2) : argument;
        var split = property.indexOf('=');
        if (split < 0) {
            return "-D" + property;
        }

        var key = property.substring(0, split);
        var value = property.substring(split + 1);
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return "-D" + key + "=" + value;
    }
}
