/*
 * Returns a shell snippet as terminal initialization content that prints the message of the day.
 * The snippet runs the scripts in /etc/update-motd.d when run-parts exists, otherwise prints
 * /run/motd.dynamic if present, and then prints /etc/motd. The variant is picked by the shell's
 * original dialect, and one shared instance serves every caller.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellTerminalInitCommand;

import io.miraria.ext.proc.dialect.PosixDialect;

import java.util.Optional;

public final class MotdTerminalInitCommand implements ShellTerminalInitCommand {

    /**
     * The command holds no state, so one eagerly created instance suffices and the private
     * constructor prevents others.
     */
    private static final MotdTerminalInitCommand INSTANCE = new MotdTerminalInitCommand();

    public static MotdTerminalInitCommand getInstance() {
        return INSTANCE;
    }

    private MotdTerminalInitCommand() {}

    @Override
    public final Optional<String> terminalContent(ShellControl shellControl) {
        // Fish lacks POSIX then/elif/fi syntax, so it gets an equivalent script using if, else if
        // and end, with command -v in place of the -x test; both variants discard stderr from the
        // update scripts.
        var content = shellControl.getOriginalShellDialect() == ShellDialects.FISH
                ? """
                          if command -v run-parts >/dev/null 2>&1 && test -d /etc/update-motd.d;
                            run-parts /etc/update-motd.d/ 2>/dev/null
                          else if test -f /run/motd.dynamic;
                            cat /run/motd.dynamic
                          end
                          
                          if test -f /etc/motd;
                            cat /etc/motd
                          end
                          """
                : """
                          if [ -x "$(command -v run-parts)" ] && [ -d /etc/update-motd.d ]; then
                            run-parts /etc/update-motd.d/ 2>/dev/null
                          elif [ -f /run/motd.dynamic ]; then
                            cat /run/motd.dynamic
                          fi
                          
                          if [ -f /etc/motd ]; then
                            cat /etc/motd
                          fi
                          """;
        return Optional.of(content);
    }

    @Override
    public final boolean canPotentiallyRunInDialect(ShellDialect type) {
        return type instanceof PosixDialect;
    }
}
