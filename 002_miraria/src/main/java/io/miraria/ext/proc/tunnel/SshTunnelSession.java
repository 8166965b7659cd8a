/*
 * Wraps one shell connection that carries an SSH tunnel and reports its state to the session
 * listener. start takes a shell from the supplier, ties startup failure, init, kill and parent
 * exit to listener state changes, and then starts the shell; stop shuts it down; checkAlive probes
 * it. On session death the shell is stopped and, if restartOnDeath is set and the app is not
 * shutting down, started again.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.WrapperShellControl;
import io.miraria.app.store.NetworkTunnelSession;
import io.miraria.app.util.FailableSupplier;
import io.miraria.ext.proc.PowerShellControl;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
public class SshTunnelSession extends NetworkTunnelSession {

    private final int localPort;
    private final int remotePort;
    private final String remoteAddress;
    private final FailableSupplier<ShellControl> shellSupplier;

    @Getter(AccessLevel.NONE)
    private ShellControl shell;

    @Setter
    private boolean restartOnDeath;

    /**
     * Only local tunnel stores carry ports and a remote address into the session, and every other
     * store gets -1, -1 and null.
     */
    public static SshTunnelSession create(SshTunnelStore store, FailableSupplier<ShellControl> shellSupplier) {
        if (store instanceof SshLocalTunnelStore lt) {
            return new SshTunnelSession(lt.getOriginPort(), lt.getRemotePort(), lt.getRemoteAddress(), shellSupplier);
        }

        return new SshTunnelSession(-1, -1, null, shellSupplier);
    }

    private SshTunnelSession(
            int localPort, int remotePort, String remoteAddress, FailableSupplier<ShellControl> shellSupplier) {
        this.localPort = localPort;
        this.remotePort = remotePort;
        this.remoteAddress = remoteAddress;
        this.shellSupplier = shellSupplier;
    }

    @Override
    protected void handleSessionDeath() {
        try {
            // If stopping fails, the error is reported and no restart is attempted.
            stop();
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e)
                    .omit()
                    .handle();
            return;
        }

        try {
            if (restartOnDeath && !AppOperationMode.isInShutdown()) {
                start();
            }
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e)
                    .omit()
                    .expected()
                    .handle();
        }
    }

    @Override
    public boolean isRunning() {
        if (shell == null) {
            return false;
        }

        return shell.isRunning(true);
    }

    @Override
    public void start() throws Exception {
        // start does nothing while the current shell is running, so repeated calls open no extra
        // connections.
        if (shell != null && shell.isRunning(true)) {
            return;
        }

        // Any previous, dead shell is shut down before a new one replaces it.
        stop();

        try {
            var created = shellSupplier.get();
            created.onStartupFail(shellControl -> {
                listener.onStateChange(false);
            });
            created.onInit(shellControl -> listener.onStateChange(true));
            created.onKill(() -> listener.onStateChange(false));
            created.setExitTimeout(1000);
            // For PowerShell and wrapper shells, exit of the underlying parent shell also marks
            // the session as stopped.
            if (created instanceof PowerShellControl pc) {
                pc.getParent().onExit(shellControl -> listener.onStateChange(false));
            } else if (created instanceof WrapperShellControl wsc) {
                wsc.getParent().onExit(shellControl -> listener.onStateChange(false));
            }
            // The field is assigned before start so that a failing start can still be cleaned up
            // by stop in the catch block.
            shell = created;
            shell.start();

            // The alive listener starts only for dialects that allow interaction, because
            // checkAlive runs a command in the shell.
            if (shell.getShellDialect().getDumbMode().supportsAnyPossibleInteraction()) {
                startAliveListener();
            }
        } catch (Exception original) {
            try {
                // Cleanup failures are attached as suppressed exceptions, so the caller receives
                // the original start error.
                stop();
            } catch (Exception stopEx) {
                original.addSuppressed(stopEx);
            }
            throw original;
        }
    }

    @Override
    public void stop() {
        // stop does not clear the field, so isRunning and start keep querying the shut-down shell
        // afterward.
        if (shell == null) {
            return;
        }

        try {
            shell.shutdown();
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e)
                    .omit()
                    .expected()
                    .handle();
        }
    }

    @Override
    public boolean checkInactive() {
        return false;
    }

    @Override
    public boolean checkAlive() throws Exception {
        if (shell == null) {
            return false;
        }

        if (!shell.isRunning(true)) {
            return false;
        }

        // An active sub-shell, or a shell that is still initializing or exiting, counts as alive
        // without sending any command.
        if (shell.isSubShellActive()) {
            return true;
        }

        if (!shell.isInitializing() && !shell.isExiting()) {
            try {
                // Otherwise an echo command must run and pass its check, and any failure is
                // rethrown as an expected error.
                return shell.command(CommandBuilder.of().add("echo", "xpipetest"))
                        .sensitive()
                        .executeAndCheck();
            } catch (Exception e) {
                throw ErrorEventFactory.expected(e);
            }
        }

        return true;
    }

    @Override
    public ShellControl getShellControl() {
        return shell;
    }
}
