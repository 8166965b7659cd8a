/*
 * Adds -h and --help to a command; picocli prints its usage when either is given.
 */
package io.miraria.cli.util;

import picocli.CommandLine;

public class HelpMixin {

    @CommandLine.Option(
            names = {"-h", "--help"},
            usageHelp = true,
            description = "Display help information about this command")
    private boolean help;
}
