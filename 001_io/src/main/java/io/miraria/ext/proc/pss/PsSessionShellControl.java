/*
 * Runs a PowerShell remoting session as a subshell of another shell control. The create method
 * opens a PowerShell subshell of the given shell and sets how it is entered, both plainly and in a
 * terminal, from the store's commands. If starting fails because the remote computer is not a
 * trusted host, the user can choose to trust it. The computer name is then added to the WinRM
 * TrustedHosts list and the start is tried again. Each command line is wrapped in a script block
 * call before it is sent.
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

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.SneakyThrows;

public final class PsSessionShellControl extends io.miraria.ext.proc.PowerShellControl {

    private final PsSessionStore.ConnectionMethod connectionMethod;

    public PsSessionShellControl(ShellControl control, PsSessionStore.ConnectionMethod connectionMethod) {
        super(control);
        this.connectionMethod = connectionMethod;
    }

    /**
     * The plain open uses the store's enter command and sends an init command unchanged; the
     * terminal open passes the init command, or null when there is none, to the store.
     */
    static PsSessionShellControl create(PsSessionStore store, ShellControl initialShell) {
        var out = new PsSessionShellControl(
                initialShell.subShell(ShellDialects.POWERSHELL), store.getConnectionMethod());
        out.setDumbOpen(new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                return store.createEnterCommand();
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                return CommandBuilder.ofString(command);
            }
        });
        out.setTerminalOpen(new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                return store.createTerminalEnterCommand(null);
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                return store.createTerminalEnterCommand(command);
            }
        });
        out.withSourceStore(store);
        out.withShellStateInit(store);
        out.withShellStateFail(store);
        return out;
    }

    @Override
    public ShellView view() {
        // The view is created on first use and reused for later calls.
        if (shellView == null) {
            shellView = new PowerShellView(this);
        }

        return shellView;
    }

    @Override
    @SneakyThrows
    public void startSubShell() {
        try {
            super.startSubShell();
        } catch (ProcessOutputException e) {
            // The output lines are joined with spaces so the TrustedHosts message still matches
            // when it is split over several lines.
            var out = e.getOutput().lines().collect(Collectors.joining(" "));
            // The trust fix is only offered when a WinRM listener is configured, the session is
            // interactive and the connection goes by computer name.
            var winrmEnabled = control.executeSimpleBooleanCommand("winrm enumerate winrm/config/listener");
            if (winrmEnabled
                    && isInteractive()
                    && connectionMethod instanceof PsSessionStore.ComputerName computerName) {
                var untrusted = out.contains("destination machine must be added to the TrustedHosts configuration");
                if (untrusted) {
                    // The failed session is killed before the dialog appears; the outer control is
                    // started again below before the retry.
                    kill();
                    var trusted = new AtomicBoolean();
                    ErrorEventFactory.fromThrowable(e)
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
                                    // Choosing the action only sets the flag; the actual change to
                                    // the trust list is made after the dialog returns.
                                    trusted.set(true);
                                    return true;
                                }
                            })
                            .expected()
                            .handle();
                    if (!trusted.get()) {
                        throw e;
                    }

                    control.start();
                    // With -Concatenate the computer name is added to the existing TrustedHosts
                    // list instead of replacing it.
                    control.command(CommandBuilder.of()
                                    .add("Set-Item", "WSMan:localhost\\client\\trustedhosts", "-Force", "-Concatenate", "-Value")
                                    .addQuoted(computerName.getComputerName()))
                            .execute();
                    // The retry calls this method again, so another trust failure shows the dialog
                    // again.
                    startSubShell();
                    return;
                }
            }

            throw e;
        }
    }

    @Override
    public void exitAndWait() {
        // Closing stdin first ends the remote session's input before waiting for it to exit.
        closeStdin();
        super.exitAndWait();
    }

    @Override
    public void writeLine(String command) throws IOException {
        // Blank lines, exit and commands that already start with the call operator are sent as
        // they are; anything else is wrapped, so Get-Item x becomes & {Get-Item x}.
        command = command.strip();
        if (command.isBlank()) {
            super.writeLine(command);
            return;
        }

        if (command.equals("exit")) {
            super.writeLine(command);
            return;
        }

        if (command.startsWith("&")) {
            super.writeLine(command);
            return;
        }

        super.writeLine("& {" + command + "}");
    }

    @Override
    public boolean canHaveSubshells() {
        return false;
    }
}
