/*
 * Groups the mode, status, stop and beacon subcommands under "daemon". It has no action of its own
 * beyond the options from HelpMixin.
 */
package io.miraria.cli.daemon;

import io.miraria.cli.util.HelpMixin;

import picocli.CommandLine;

@CommandLine.Command(
        name = "daemon",
        header = "Commands for controlling the MiraRia daemon",
        synopsisSubcommandLabel = "<subcommand>",
        subcommands = {ModeCommand.class, StatusCommand.class, StopCommand.class, BeaconCommand.class})
public class DaemonCommand {

    @CommandLine.Mixin
    private HelpMixin help;
}
