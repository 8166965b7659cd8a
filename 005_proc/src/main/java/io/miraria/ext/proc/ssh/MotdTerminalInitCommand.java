/*
 * Supplies a POSIX shell script that prints the message of the day when a terminal opens. It runs
 * the /etc/update-motd.d scripts if run-parts exists, otherwise prints the cached
 * /run/motd.dynamic, and then prints the static /etc/motd. A single shared instance is used.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellTerminalInitCommand;
import io.miraria.ext.proc.dialect.PosixDialect;

import java.util.Optional;

public final class MotdTerminalInitCommand implements ShellTerminalInitCommand {

    private static final MotdTerminalInitCommand INSTANCE = new MotdTerminalInitCommand();

    public static MotdTerminalInitCommand getInstance() {
        return INSTANCE;
    }

    private MotdTerminalInitCommand() {}

    @Override
    public Optional<String> terminalContent(ShellControl parent) {
        // The two if blocks are independent, so the dynamic part and /etc/motd can both be printed
        // in that order.
        var r = """
        if [ -x "$(command -v run-parts)" ] && [ -d /etc/update-motd.d ]; then
          run-parts /etc/update-motd.d/
        elif [ -f /run/motd.dynamic ]; then
          cat /run/motd.dynamic
        fi

        if [ -f /etc/motd ]; then
          cat /etc/motd
        fi
        """;
        return Optional.of(r);
    }

    @Override
    public boolean canPotentiallyRunInDialect(ShellDialect dialect) {
        // The script uses POSIX test and command -v syntax, so it is offered only to POSIX
        // dialects.
        return dialect instanceof PosixDialect;
    }
}
