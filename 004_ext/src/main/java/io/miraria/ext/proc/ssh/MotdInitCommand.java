/*
 * Supplies the shell script that prints the login message of the day in a terminal, written in
 * fish syntax or POSIX sh syntax to suit the connection's shell, and offers itself only for SSH
 * dialects.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellTerminalInitCommand;
import io.miraria.ext.proc.dialect.SshShellDialect;

import java.util.Optional;

public final class MotdInitCommand implements ShellTerminalInitCommand {

    /**
     * One shared instance, reached through getInstance; the constructor is private so no other
     * instances exist.
     */
    private static final MotdInitCommand INSTANCE = new MotdInitCommand();

    public static MotdInitCommand getInstance() {
        return INSTANCE;
    }

    private MotdInitCommand() {}

    @Override
    public Optional<String> terminalContent(ShellControl processControl) {
        // The choice rests on the original dialect of the shell. Either script runs the
        // update-motd.d scripts when run-parts exists and the directory is there, falls back to
        // /run/motd.dynamic otherwise, and then prints /etc/motd in every case.
        return Optional.of(processControl.getOriginalShellDialect() == ShellDialects.FISH
                ? """
                if test -x "$(command -v run-parts)" && test -d /etc/update-motd.d;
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
                    """);
    }

    @Override
    public boolean canPotentiallyRunInDialect(ShellDialect dialect) {
        return dialect instanceof SshShellDialect;
    }
}
