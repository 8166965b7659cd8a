/*
 * A session around one shell control, made on demand by a supplier, that reports the control's
 * init, kill and exit to the session listeners. start, stop and isRunning are synchronized;
 * checkAlive reads the control without the lock.
 */
package io.miraria.app.ext;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FailableSupplier;

import lombok.Getter;

public class ShellSession extends Session {

    private final FailableSupplier<ShellControl> supplier;

    @Getter
    private ShellControl shellControl;

    public ShellSession(FailableSupplier<ShellControl> supplier) {
        this.supplier = supplier;
    }

    @Override
    public synchronized void start() throws Exception {
        // A running control is reused; a dead one is replaced by a fresh control from the
        // supplier.
        if (shellControl != null && shellControl.isRunning(true)) {
            return;
        }

        var control = supplier.get();
        control.onInit(sc -> listener.onStateChange(true));
        control.onKill(() -> listener.onStateChange(false));
        control.onExit(sc -> listener.onStateChange(false));
        shellControl = control;
        try {
            shellControl.start();
        } catch (Exception ex) {
            // A failed start leaves no control behind, so the next start tries a new one.
            shellControl = null;
            throw ex;
        }
    }

    @Override
    public synchronized boolean isRunning() {
        return shellControl != null && shellControl.isRunning(true);
    }

    @Override
    public boolean checkAlive() throws Exception {
        var control = shellControl;
        if (control == null || !control.isRunning(true)) {
            return false;
        }

        // While a sub-shell is active, no echo is sent and the session counts as alive.
        if (control.isSubShellActive()) {
            return true;
        }

        return control.command(CommandBuilder.of().add("echo", "alive"))
                .sensitive()
                .executeAndCheck();
    }

    @Override
    public synchronized void stop() throws Exception {
        if (shellControl != null) {
            var control = shellControl;
            // The field is cleared before closing, so even if close throws, the session is already
            // stopped.
            shellControl = null;
            control.close();
        }
    }
}
