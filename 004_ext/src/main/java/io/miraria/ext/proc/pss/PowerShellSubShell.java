/*
 * Opens a PowerShell subshell over WinRM from a parent shell. create sets up two open functions, a
 * plain one based on the source's enter command and a terminal one, plus the source's store and
 * state hooks. startWithTrust recovers from TrustedHosts errors: on an interactive host connection
 * it asks the user, adds the computer to the WSMan trusted hosts and retries. writeLine wraps
 * ordinary input lines in a script block before sending them.
 */
package io.miraria.ext.proc.pss;

import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.ShellView;
import io.miraria.ext.proc.ShellSessionBase;
import io.miraria.ext.proc.pss.WinRmSource.WinRmConnectionMethod;
import io.miraria.ext.proc.pss.WinRmSource.WinRmHostConnection;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.SneakyThrows;

public final class PowerShellSubShell extends ShellSessionBase {

    private final WinRmConnectionMethod connectionMethod;

    public PowerShellSubShell(ShellControl shellControl, WinRmConnectionMethod connectionMethod) {
        super(shellControl);
        this.connectionMethod = connectionMethod;
    }

    static PowerShellSubShell create(WinRmSource source, ShellControl parent) {
        var sub = new PowerShellSubShell(parent.subShell(ShellDialects.POWERSHELL), source.getConnectionMethod());
        sub.setDumbOpen(new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                return source.createEnterCommand();
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                return CommandBuilder.ofString(command);
            }
        });
        sub.setTerminalOpen(new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                // A null argument tells the source that no init command is given.
                return source.createTerminalEnterCommand(null);
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                return source.createTerminalEnterCommand(command);
            }
        });

        sub.withSourceStore(source);
        sub.withShellStateInit(source);
        sub.withShellStateFail(source);
        return sub;
    }

    @Override
    public ShellView view() {
        // The view is created once on first use and then reused.
        if (shellView == null) {
            shellView = new PowerShellView(this);
        }
        return shellView;
    }

    @Override
    @SneakyThrows
    public void startWithTrust() {
        try {
            super.startWithTrust();
        } catch (ProcessOutputException ex) {
            // Output lines are joined with spaces so the TrustedHosts message still matches if it
            // is split across lines.
            var output = ex.getOutput().lines().collect(Collectors.joining(" "));
            // Recovery is tried only when a WinRM listener exists, the shell is interactive, the
            // connection targets a named host and the error mentions TrustedHosts; in every other
            // case the original exception is rethrown.
            if (shellControl.executeSimpleBooleanCommand("winrm enumerate winrm/config/listener")
                    && isInteractive()
                    && connectionMethod instanceof WinRmHostConnection hostCon
                    && output.contains("destination machine must be added to the TrustedHosts configuration")) {
                // The failed shell is killed here, and it is started again below before the trust
                // setting is changed.
                kill();

                // The custom action only records the user's choice, and the flag is read after
                // handle returns. If the user does not choose it, the original exception
                // propagates.
                AtomicBoolean trusted = new AtomicBoolean();
                ErrorEventFactory.fromThrowable(ex)
                        .customAction(new ErrorAction() {

                            @Override
                            public String getName() {
                                return AppI18n.get("trustHost");
                            }

                            @Override
                            public String getDescription() {
                                return AppI18n.get("trustHostDescription");
                            }

                            @Override
                            public boolean handle(ErrorEvent event) {
                                trusted.set(true);
                                return true;
                            }
                        })
                        .expected()
                        .handle();

                if (!trusted.get()) {
                    throw ex;
                }
                shellControl.start();
                // -Concatenate appends the computer name to the existing trusted hosts list
                // instead of replacing it. The start is then retried recursively, so a repeated
                // TrustedHosts failure would prompt again.
                shellControl
                        .command(CommandBuilder.of()
                                .add("Set-Item", "WSMan:localhost\\client\\trustedhosts", "-Force", "-Concatenate", "-Value")
                                .addQuoted(hostCon.getComputerName()))
                        .execute();
                startWithTrust();
            } else {
                throw ex;
            }
        }
    }

    @Override
    public void exitAndWait() {
        closeStdin();
        super.exitAndWait();
    }

    @Override
    public void writeLine(String lineIn) throws IOException {
        // Input is stripped first, and blank lines are passed through unwrapped.
        var line = lineIn.strip();
        if (line.isBlank()) {
            super.writeLine(line);
            return;
        }

        // Don't wrap exit command
        if (line.equals("exit")) {
            super.writeLine(line);
            return;
        }

        // No need to wrap if we are calling a specific command
        if (line.startsWith("&")) {
            super.writeLine(line);
            return;
        }

        // Any other line runs inside a script block, so for example "Get-Date" is sent as "&
        // {Get-Date}".
        super.writeLine("& {" + line + "}");
    }

    @Override
    public boolean canHaveSubshells() {
        // Reports that no further subshells can be opened from this one.
        return false;
    }
}
