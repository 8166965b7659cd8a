/*
 * Waits on the daemon for a terminal launch request while showing a spinner. The two exchanges run
 * in a fixed order. First, the prepare exchange is sent with this process id and returns whether
 * the terminal supports Unicode and escape sequences, which sets up the spinner. Then the wait
 * exchange is sent with the same request id.
 */
package io.miraria.cli.terminal;

import io.miraria.app.beacon.api.TerminalPrepareExchange;
import io.miraria.app.beacon.api.TerminalWaitExchange;
import io.miraria.cli.BaseCommand;
import io.miraria.cli.util.BusySpinner;
import io.miraria.cli.util.DaemonConnection;

import java.util.UUID;

import picocli.CommandLine;

@CommandLine.Command(
        name = "terminal-wait",
        description = "Terminal launcher",
        sortOptions = false,
        hidden = true
)
public class TerminalWaitCommand extends BaseCommand {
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
        var pid = ProcessHandle.current().pid();
        var preparation = (TerminalPrepareExchange.Response) con.performExchange(TerminalPrepareExchange.Request.builder()
                .request(UUID.fromString(request))
                .pid(pid)
                .build());
        BusySpinner.start("Launching session ...", false, preparation.isSupportsUnicode(), preparation.isSupportsEscapeSequences());
        try {
            con.performExchange(TerminalWaitExchange.Request.builder()
                    .request(UUID.fromString(request))
                    .build());
        } finally {
            // The spinner stops whether the wait exchange returns or throws.
            BusySpinner.stop(false);
        }
    }
}
