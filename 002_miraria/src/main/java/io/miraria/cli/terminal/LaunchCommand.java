/*
 * Launches a shell connection in the current terminal. The daemon turns the connection name and
 * optional arguments into a command line, which then runs here as a child process that shares this
 * process's standard streams. A spinner shows only while the daemon request is in flight, and the
 * default daemon startup mode is BACKGROUND.
 */
package io.miraria.cli.terminal;

import io.miraria.app.beacon.api.TerminalExternalLaunchExchange;
import io.miraria.app.util.MiraRiaDaemonMode;
import io.miraria.cli.BaseCommand;
import io.miraria.cli.util.BusySpinner;
import io.miraria.cli.util.DaemonConnection;

import java.util.List;

import picocli.CommandLine;

@CommandLine.Command(
        name = "launch",
        description = "Launch shell connections in an existing terminal")
public class LaunchCommand extends BaseCommand {

    /**
     * Index 0 is the connection, so every later positional lands here: "prod/db ls -la" gives
     * arguments ["ls", "-la"].
     */
    @CommandLine.Parameters(
            index = "1..*",
            arity = "0..*",
            paramLabel = "<arguments>",
            description = "Optional command to run in the shell session")
    final List<String> arguments = List.of();

    @CommandLine.Parameters(
            index = "0",
            arity = "1",
            paramLabel = "<connection>",
            description =
                    """
                    The connection name. MiraRia will try to find the best match, even for partial connection names. \
                    If the connection you want to launch is a sub connection of another one, you can specify the full \
                    name separated with /, for example top/parent/child. Supports globs""")
    String connection;

    @Override
    protected MiraRiaDaemonMode getDefaultStartupMode() {
        return MiraRiaDaemonMode.BACKGROUND;
    }

    @Override
    protected void execute(DaemonConnection con) throws Exception {
        BusySpinner.start("Launching session ...", false, false, false);
        List<String> command;
        try {
            var result = (TerminalExternalLaunchExchange.Response) con.performExchange(
                    TerminalExternalLaunchExchange.Request.builder()
                            .connection(connection)
                            .arguments(arguments)
                            .build());
            command = result.getCommand();
            if (command.isEmpty()) {
                return;
            }
        } finally {
            // Stopping in finally clears the spinner on exceptions and on the early return for an
            // empty command, before the child takes over the terminal.
            BusySpinner.stop(false);
        }

        var proc = new ProcessBuilder(command).inheritIO().start();
        proc.waitFor();
    }
}
