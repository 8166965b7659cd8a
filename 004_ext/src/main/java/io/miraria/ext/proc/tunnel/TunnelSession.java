/*
 * Runs a tunnel as a shell session taken from a supplier and reports its up or down state to the
 * inherited listener. start obtains a fresh shell, registers callbacks for startup failure, init,
 * kill and parent exit that call listener.onStateChange, and turns on the inherited alive listener
 * only when the dialect supports interaction. checkAlive probes the shell, and handleSessionDeath
 * stops it and, if restartOnDeath is set and the application is not shutting down, starts it
 * again. The shellControl field is the mutable state these methods share, and start replaces it
 * after registering the callbacks.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.WrapperShellControl;
import io.miraria.core.FailableSupplier;
import io.miraria.ext.proc.ShellSessionBase;

import lombok.Getter;
import lombok.Setter;

@Getter
public class TunnelSession extends NetworkTunnelSession {

    private final int localPort;
    private final int remotePort;
    private final String remoteAddress;
    private final FailableSupplier<ShellControl> shellSupplier;

    @Getter
    private ShellControl shellControl;

    @Setter
    private boolean restartOnDeath;

    /**
     * Port-forward params fill the port and address fields. Any other params get -1, -1 and null,
     * since there is no single port mapping to record.
     */
    public static TunnelSession create(TunnelParams params, FailableSupplier<ShellControl> shellSupplier) {
        if (params instanceof PortForwardParams p) {
            return new TunnelSession(p.getOriginPort(), p.getRemotePort(), p.getRemoteAddress(), shellSupplier);
        }

        return new TunnelSession(-1, -1, null, shellSupplier);
    }

    private TunnelSession(int localPort, int remotePort, String remoteAddress, FailableSupplier<ShellControl> shellSupplier) {
        this.localPort = localPort;
        this.remotePort = remotePort;
        this.remoteAddress = remoteAddress;
        this.shellSupplier = shellSupplier;
    }

    @Override
    protected void handleSessionDeath() {
        try {
            stop();
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).omit().handle();
            // A session that could not be stopped cleanly is not restarted
            return;
        }

        try {
            // A restart is skipped while the application is shutting down, so shutdown does not
            // bring tunnels back. A failed restart is reported as an expected error instead of
            // being passed to the caller.
            if (restartOnDeath && !AppOperationMode.isInShutdown()) {
                start();
            }
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).omit().expected().handle();
        }
    }

    @Override
    public boolean isRunning() {
        // Before the first start there is no shell, so the session counts as stopped.
        if (shellControl == null) {
            return false;
        }

        return shellControl.isRunning(true);
    }

    @Override
    public void start() throws Exception {
        // A shell that is still running is kept, so calling start twice has no effect. Otherwise
        // any earlier, dead shell is shut down before a new one is obtained.
        if (shellControl != null && shellControl.isRunning(true)) {
            return;
        }

        stop();

        try {
            var sc = shellSupplier.get();
            // Every callback sends its change to the same listener, so startup failure, init and
            // kill of this shell all reach one place.
            sc.onStartupFail(t -> listener.onStateChange(false));
            sc.onInit(shellControl -> listener.onStateChange(true));
            sc.onKill(() -> listener.onStateChange(false));
            sc.setExitTimeout(1000);
            // For a shell layered on a parent connection, the parent's exit is also reported as
            // down, because the tunnel cannot outlive it.
            if (sc instanceof ShellSessionBase s) {
                s.getParent().onExit(shellControl -> listener.onStateChange(false));
            } else if (sc instanceof WrapperShellControl s) {
                s.getParent().onExit(shellControl -> listener.onStateChange(false));
            }
            // The field is assigned before start() is called so that, if starting fails, the
            // stop() call in the catch below can still shut this shell down.
            shellControl = sc;
            shellControl.start();
            var supportsAnyPossibleInteraction =
                    shellControl.getShellDialect().getDumbMode().supportsAnyPossibleInteraction();
            // Alive polling is enabled only for dialects that allow interaction, because
            // checkAlive has to run a command in the shell.
            if (supportsAnyPossibleInteraction) {
                startAliveListener();
            }
        } catch (Exception ex) {
            // The original failure is rethrown, with any cleanup error attached to it as a
            // suppressed exception.
            try {
                stop();
            } catch (Exception e) {
                ex.addSuppressed(e);
            }
            throw ex;
        }
    }

    @Override
    public void stop() {
        // stop leaves shellControl assigned, so afterwards isRunning and checkAlive depend on the
        // shell's own state.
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

        // A shell with an active sub-shell, or one that is still initializing or exiting, is
        // reported alive without sending a probe.
        if (shellControl.isSubShellActive()) {
            return true;
        }

        if (shellControl.isInitializing() || shellControl.isExiting()) {
            return true;
        }

        try {
            // Sends a short echo command marked as sensitive and returns whether it succeeds. Any
            // exception is rethrown wrapped as an expected error.
            return shellControl
                    .command(CommandBuilder.of().add("echo", "xpipetest"))
                    .sensitive()
                    .executeAndCheck();
        } catch (Exception e) {
            throw ErrorEventFactory.expected(e);
        }
    }
}
