/*
 * Prints the installation's version to stdout and exits with code 0, without contacting or
 * starting the daemon.
 */
package io.miraria.cli;

import io.miraria.app.core.AppProperties;
import io.miraria.cli.util.HelpMixin;

import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "version", description = "Prints the version of this installation")
public class VersionCommand implements Callable<Integer> {

    @CommandLine.Mixin
    private HelpMixin help;

    @Override
    public Integer call() {
        System.out.println(AppProperties.get().getVersion());
        return 0;
    }
}
