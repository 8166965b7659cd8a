/*
 * Switches the daemon's operation mode: sends the parsed mode to the daemon and prints the mode
 * the response reports.
 */
package io.miraria.cli.daemon;

import io.miraria.app.beacon.api.DaemonModeExchange;
import io.miraria.app.util.MiraRiaDaemonMode;
import io.miraria.cli.BaseCommand;
import io.miraria.cli.util.DaemonConnection;

import java.util.Arrays;
import java.util.stream.Collectors;

import picocli.CommandLine;

@CommandLine.Command(name = "mode", description = "Switches the operation mode of the MiraRia daemon")
public class ModeCommand extends BaseCommand {

    @CommandLine.Parameters(
            paramLabel = "<mode>",
            description = "The operation mode to switch to: background, tray or gui")
    private String mode;

    /**
     * An unknown name throws with all valid names listed, which BaseCommand.call prints before
     * exiting with code 1.
     */
    private MiraRiaDaemonMode parseMode() {
        return MiraRiaDaemonMode.byName(mode)
                .orElseThrow(() -> new IllegalArgumentException("Unknown operation mode " + mode + ", possible values: "
                        + Arrays.stream(MiraRiaDaemonMode.values())
                                .map(MiraRiaDaemonMode::getName)
                                .collect(Collectors.joining(", "))));
    }

    @Override
    protected MiraRiaDaemonMode getDefaultStartupMode() {
        return parseMode();
    }

    @Override
    protected void execute(DaemonConnection con) throws Exception {
        var target = parseMode();
        var res = (DaemonModeExchange.Response) con.performExchange(
                DaemonModeExchange.Request.builder().mode(target).build());
        // Prints the mode from the response, not the requested one.
        System.out.println("MiraRia daemon switched to operation mode " + highlight(res.getUsedMode().getName()));
    }
}
