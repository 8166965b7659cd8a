/*
 * Runs a network tunnel as a shell process taken from a supplier and reports its up and down state
 * to the session listener. The create factory copies ports and address from a local tunnel store
 * and uses placeholders for any other store. start builds a fresh shell, wires its lifecycle
 * callbacks to the listener and starts it, and stop shuts it down. The shellControl field is the
 * shared state that isRunning, checkAlive and stop all read, and start replaces it. When the
 * session dies, it is stopped and, if autoRestart is set and the application is not shutting down,
 * started again.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.core.mode.OperationMode;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.WrapperShellControl;
import io.miraria.core.FailableSupplier;
import io.miraria.ext.proc.ProcessShellControl;

import lombok.Getter;
import lombok.Setter;

@Getter
public class ProcessTunnelSession extends NetworkTunnelSession {

    private final int localPort;
    private final int remotePort;
    private final String remoteAddress;
    private final FailableSupplier<ShellControl> shellSupplier;

    @Getter
    private ShellControl shellControl;
    @Setter
    private boolean autoRestart;

    private ProcessTunnelSession(
            int localPort,
            int remotePort,
            String remoteAddress,
            FailableSupplier<ShellControl> processSupplier) {
        this.localPort = localPort;
        this.remotePort = remotePort;
        this.remoteAddress = remoteAddress;
        this.shellSupplier = processSupplier;
    }

    public static ProcessTunnelSession create(
            SshTunnelStore store, FailableSupplier<ShellControl> processSupplier) {
        if (store instanceof SshLocalTunnelStore local) {
            return new ProcessTunnelSession(
                    local.getOriginPort(), local.getRemotePort(), local.getRemoteAddress(), processSupplier);
        } else {
            // Stores other than a local tunnel carry no port data here, so ports become -1 and the
            // address null.
            return new ProcessTunnelSession(-1, -1, null, processSupplier);
        }
    }

    @Override
    protected void handleSessionDeath() {
        // Stop errors are reported, not thrown, so the restart below is still attempted.
        try {
            stop();
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).omit().handle();
        }

        try {
            // Restarting during application shutdown would bring up a shell that is about to be
            // torn down.
            if (this.autoRestart && !OperationMode.isInShutdown()) {
                start();
            }
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).omit().expected().handle();
        }
    }

    @Override
    public boolean isRunning() {
        if (shellControl == null) {
            return false;
        }

        return shellControl.isRunning(true);
    }

    @Override
    public void start() throws Exception {
        // A live shell is reused, so repeated start calls do not open a second tunnel.
        if (shellControl != null && shellControl.isRunning(true)) {
            return;
        }

        // Shuts down any earlier shell that is no longer running before a new one replaces it.
        stop();

        try {
            var nonClosedProcess = shellSupplier.get();
            // Callbacks are registered before start so the listener also hears about a failed
            // startup.
            nonClosedProcess.onStartupFail(shellControl -> {
                listener.onStateChange(false);
            });
            nonClosedProcess.onInit(shellControl -> {
                listener.onStateChange(true);
            });
            nonClosedProcess.onKill(() -> {
                listener.onStateChange(false);
            });

            // The parent process exiting also ends this shell, so it is reported as down.
            if (nonClosedProcess instanceof ProcessShellControl p) {
                p.getParent().onExit(shellProcessControl -> {
                    listener.onStateChange(false);
                });
            } else if (nonClosedProcess instanceof WrapperShellControl w) {
                w.getParent().onExit(shellProcessControl -> {
                    listener.onStateChange(false);
                });
            }

            // Assigned before start so that the stop call in the catch block can shut down a
            // half-started shell.
            this.shellControl = nonClosedProcess;
            shellControl.start();

            var interactive = shellControl.getShellDialect().getDumbMode().supportsAnyPossibleInteraction();
            // The alive listener relies on checkAlive running a command, which needs a dialect
            // that allows interaction.
            if (interactive) {
                startAliveListener();
            }
        } catch (Exception ex) {
            try {
                stop();
            } catch (Exception stopEx) {
                ex.addSuppressed(stopEx);
            }
            throw ex;
        }
    }

    @Override
    public void stop() {
        // The field is not cleared after shutdown, so isRunning keeps asking the old shell.
        if (shellControl == null) {
            return;
        }

        try {
            shellControl.shutdown();
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).omit().expected().handle();
        }
    }

    @Override
    public boolean checkAlive() throws Exception {
        if (shellControl == null) {
            return false;
        }

        // Check for sub processes
        if (shellControl.isSubShellActive()) {
            return true;
        }

        // A shell that is still starting up or exiting counts as alive
        if (shellControl.isInitializing() || shellControl.isExiting()) {
            return true;
        }

        try {
            // Echoes a marker and succeeds only if the command runs and passes its exit check; any
            // failure is rethrown as an expected error.
            return shellControl
                    .command(CommandBuilder.of().add("echo", "xpipetest"))
                    .sensitive()
                    .executeAndCheck();
        } catch (Exception ex) {
            throw ErrorEventFactory.expected(ex);
        }
    }
}
