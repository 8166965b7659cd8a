/*
 * Registers this process's id with the daemon under the launch request UUID given with --request.
 * The response is ignored and nothing is printed.
 */
package io.miraria.cli.terminal;

import io.miraria.app.beacon.api.TerminalRegisterExchange;
import io.miraria.cli.BaseCommand;
import io.miraria.cli.util.DaemonConnection;

import java.util.UUID;

import picocli.CommandLine;

@CommandLine.Command(
        name = "terminal-register",
        sortOptions = false,
        hidden = true
)
public class TerminalRegisterCommand extends BaseCommand {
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
        // ProcessHandle.current().pid() is the id of this JVM process itself.
        var pid = ProcessHandle.current().pid();
        con.performExchange(TerminalRegisterExchange.Request.builder()
                .request(UUID.fromString(request))
                .pid(pid)
                .build());
    }
}
