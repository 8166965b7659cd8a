/*
 * Runs one SSH tunnel as a network tunnel session backed by a shell control taken from a supplier.
 * start gets a new shell, wires its lifecycle callbacks to the inherited listener so up and down
 * changes are reported, and starts the inherited alive listener only when the shell dialect allows
 * interaction. checkAlive probes that shell with a command, and handleSessionDeath stops it and,
 * if restartOnDeath is set, starts it again. Ports and remote address are fixed when the session
 * is created.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.WrapperShellControl;
import io.miraria.core.FailableSupplier;
import io.miraria.ext.proc.PowerShellControl;

import lombok.Getter;
import lombok.Setter;

public class SshTunnelSession extends NetworkTunnelSession {

    /**
     * For a local tunnel store these hold its origin port, remote port and remote address; any
     * other tunnel kind gets -1, -1 and null.
     */
    private final int localPort;
    private final int remotePort;
    @Getter
    private final String remoteAddress;
    @Getter
    private final FailableSupplier<ShellControl> shellControlSupplier;

    /**
     * Null until the first start and not cleared by stop, so the other methods also ask the shell
     * itself whether it still runs.
     */
    @Getter
    private ShellControl shellControl;
    /**
     * SshTunnelStore.newSession sets this to true; handleSessionDeath reads it to decide whether
     * to restart.
     */
    @Getter
    @Setter
    private boolean restartOnDeath;

    /**
     * Only a local tunnel store provides ports and an address, so callers of getLocalPort and
     * getRemotePort must expect -1 for other stores.
     */
    public static SshTunnelSession create(SshTunnelStore tunnelStore, FailableSupplier<ShellControl> shellControlSupplier) {
        if (tunnelStore instanceof SshLocalTunnelStore local) {
            return new SshTunnelSession(local.getOriginPort(), local.getRemotePort(), local.getRemoteAddress(), shellControlSupplier);
        } else {
            return new SshTunnelSession(-1, -1, null, shellControlSupplier);
        }
    }

    private SshTunnelSession(
            int localPort, int remotePort, String remoteAddress, FailableSupplier<ShellControl> shellControlSupplier) {
        this.localPort = localPort;
        this.remotePort = remotePort;
        this.remoteAddress = remoteAddress;
        this.shellControlSupplier = shellControlSupplier;
    }

    @Override
    protected void handleSessionDeath() {
        try {
            stop();
        } catch (Exception ex) {
            // If stopping fails, the error is reported silently and no restart is tried, so a
            // second shell is not started over one that may still be running.
            ErrorEventFactory.fromThrowable(ex).omit().handle();
            return;
        }
        try {
            // No restart happens while the application shuts down; a failed restart is reported as
            // an expected error, not rethrown.
            if (restartOnDeath && !AppOperationMode.isInShutdown()) {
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
        // Starting again is a no-op while the current shell runs.
        if (shellControl != null && shellControl.isRunning(true)) {
            return;
        }

        // Shuts down a previous, no longer running shell before a new one is taken from the
        // supplier.
        stop();
        try {
            var control = shellControlSupplier.get();
            // A startup failure, a kill or a parent exit reports false to the listener; a
            // completed init reports true.
            control.onStartupFail(throwable -> {
                listener.onStateChange(false);
            });
            control.onInit(shellControl -> {
                listener.onStateChange(true);
            });
            control.onKill(() -> {
                listener.onStateChange(false);
            });
            control.setExitTimeout(1000);
            // For PowerShell and wrapper controls, the exit of their parent shell is also reported
            // as the tunnel going down.
            if (control instanceof PowerShellControl pc) {
                pc.getParent().onExit(shellControl1 -> {
                    listener.onStateChange(false);
                });
            } else if (control instanceof WrapperShellControl pc) {
                pc.getParent().onExit(shellControl1 -> {
                    listener.onStateChange(false);
                });
            }
            // Assigned before start so that stop in the catch block can shut down a shell that
            // failed partway.
            shellControl = control;
            shellControl.start();
            var testableCheck =
                    shellControl.getShellDialect().getDumbMode().supportsAnyPossibleInteraction();
            // Only listen if interaction is possible
            if (testableCheck) {
                startAliveListener();
            }
        } catch (Exception ex) {
            // On failure the shell is shut down; any error from that is attached as suppressed to
            // the original exception, which is rethrown.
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
        if (shellControl == null) {
            return;
        }

        // Shutdown errors are reported as expected and swallowed, so stop itself never throws.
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

        // While a subshell is active or the shell is initializing or exiting, it counts as alive
        // without sending the probe.
        if (shellControl.isSubShellActive()) {
            return true;
        }

        if (shellControl.isInitializing() || shellControl.isExiting()) {
            return true;
        }

        // Otherwise it echoes a fixed marker as a sensitive command; the result of executeAndCheck
        // is the answer, and a failure is rethrown as an expected error.
        try {
            return shellControl
                    .command(CommandBuilder.of().add("echo", "xpipetest"))
                    .sensitive()
                    .executeAndCheck();
        } catch (Exception e) {
            throw ErrorEventFactory.expected(e);
        }
    }

    @Override
    public int getLocalPort() {
        return localPort;
    }

    @Override
    public int getRemotePort() {
        return remotePort;
    }
}
