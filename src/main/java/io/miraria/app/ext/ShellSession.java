package io.miraria.app.ext;

import io.miraria.app.process.ShellControl;
import io.miraria.core.FailableSupplier;

import lombok.Getter;

public class ShellSession {

    private final FailableSupplier<ShellControl> supplier;

    @Getter
    private ShellControl shellControl;

    public ShellSession(FailableSupplier<ShellControl> supplier) {
        this.supplier = supplier;
    }

    public synchronized void start() throws Exception {
        if (shellControl == null || !shellControl.isRunning(true)) {
            shellControl = supplier.get();
            shellControl.start();
        }
    }

    public synchronized boolean checkAliveQuiet() {
        return shellControl != null && shellControl.isRunning(true);
    }

    public synchronized void stop() throws Exception {
        if (shellControl != null) {
            shellControl.close();
            shellControl = null;
        }
    }
}
