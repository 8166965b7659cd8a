/*
 * Entry point of the command-line client. Picocli dispatches to the listed subcommands, and the
 * process exits with the code the chosen command returns. With no subcommand, usage goes to stderr
 * and the exit code is 2.
 */
package io.miraria.cli;

import io.miraria.cli.daemon.AskpassCommand;
import io.miraria.cli.daemon.DaemonCommand;
import io.miraria.cli.daemon.OpenCommand;
import io.miraria.cli.terminal.LaunchCommand;
import io.miraria.cli.terminal.SshLaunchCommand;
import io.miraria.cli.terminal.TerminalCleanCommand;
import io.miraria.cli.terminal.TerminalLaunchCommand;
import io.miraria.cli.terminal.TerminalRegisterCommand;
import io.miraria.cli.terminal.TerminalWaitCommand;
import io.miraria.cli.util.HelpMixin;

import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(
        name = "miraria",
        header = "The MiraRia command line client",
        synopsisSubcommandLabel = "<command>",
        subcommands = {
            OpenCommand.class,
            LaunchCommand.class,
            DaemonCommand.class,
            AskpassCommand.class,
            SshLaunchCommand.class,
            TerminalCleanCommand.class,
            TerminalRegisterCommand.class,
            TerminalWaitCommand.class,
            TerminalLaunchCommand.class,
            VersionCommand.class
        })
public class MiraRiaCli implements Callable<Integer> {

    @CommandLine.Mixin
    private HelpMixin help;

    @CommandLine.Spec
    private CommandLine.Model.CommandSpec spec;

    public static void main(String[] args) {
        var commandLine = new CommandLine(new MiraRiaCli());
        // Run as SUDO_ASKPASS, the prompt is the only argument and the request comes from the environment
        var askpassRequest = System.getenv("ASKPASS_REQUEST");
        // Only applies when no known subcommand is given, so an explicit command still wins. For
        // example, with ASKPASS_REQUEST set, the arguments [Password:] become [askpass,
        // Password:].
        if (askpassRequest != null
                && !askpassRequest.isBlank()
                && (args.length == 0 || !commandLine.getSubcommands().containsKey(args[0]))) {
            // Builds a copy one element longer with askpass in front, rather than changing args in
            // place.
            var askpassArgs = new String[args.length + 1];
            askpassArgs[0] = "askpass";
            System.arraycopy(args, 0, askpassArgs, 1, args.length);
            args = askpassArgs;
        }
        System.exit(commandLine.execute(args));
    }

    @Override
    public Integer call() {
        spec.commandLine().usage(System.err);
        return 2;
    }
}
