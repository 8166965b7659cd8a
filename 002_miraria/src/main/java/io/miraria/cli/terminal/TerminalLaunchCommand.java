/*
 * Looks up a pending terminal launch request by the UUID given with --request and prints the
 * target file the daemon returns for it. Daemon startup is overridden to return false.
 */
package io.miraria.cli.terminal;

import io.miraria.app.beacon.api.TerminalLaunchExchange;
import io.miraria.cli.BaseCommand;
import io.miraria.cli.util.DaemonConnection;

import java.util.UUID;

import picocli.CommandLine;

@CommandLine.Command(
        name = "terminal-launch",
        description = "Terminal launcher",
        sortOptions = false,
        hidden = true
)
public class TerminalLaunchCommand extends BaseCommand {

    @CommandLine.Option(
            names = "--request",
            paramLabel = "<request>",
            required = true)
    String request;

    @Override
    protected boolean startDaemonIfNeeded() {
        return false;
    }

    @Override
    protected void execute(DaemonConnection con) throws Exception {
        // A malformed request id makes UUID.fromString throw IllegalArgumentException before
        // anything is sent.
        var response = (TerminalLaunchExchange.Response) con.performExchange(TerminalLaunchExchange.Request.builder()
                .request(UUID.fromString(request))
                .build());
        System.out.println(response.getTargetFile());
    }
}
