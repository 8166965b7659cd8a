/*
 * Asks the daemon for an SSH launch command built from the arguments, then runs it as a child with
 * inherited standard streams and waits for it to finish. It starts nothing if the returned command
 * list is empty. Daemon startup and status printing are both overridden to return false.
 */
package io.miraria.cli.terminal;

import io.miraria.app.beacon.api.SshLaunchExchange;
import io.miraria.cli.BaseCommand;
import io.miraria.cli.util.DaemonConnection;

import java.util.List;

import picocli.CommandLine;

@CommandLine.Command(
        name = "ssh-launch",
        description = "SSH bridge launcher",
        sortOptions = false,
        hidden = true
)
public class SshLaunchCommand extends BaseCommand {

    @CommandLine.Parameters(description = "Arguments")
    final List<String> arguments = List.of();

    @Override
    protected boolean startDaemonIfNeeded() {
        return false;
    }

    @Override
    protected boolean printDaemonStatus() {
        return false;
    }

    @Override
    protected void execute(DaemonConnection con) throws Exception {
        var result = (SshLaunchExchange.Response) con.performExchange(
                SshLaunchExchange.Request.builder()
                        .arguments(arguments.isEmpty() ? null : String.join(" ", arguments))
                        .build());

        var command = result.getCommand();
        if (command.isEmpty()) {
            return;
        }

        var proc = new ProcessBuilder(command).inheritIO().start();
        proc.waitFor();
    }
}
