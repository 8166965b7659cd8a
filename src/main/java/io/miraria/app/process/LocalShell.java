package io.miraria.app.process;

import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.core.OsType;

/**
 * The application's own shell sessions on the local system, started on first use.
 */
public final class LocalShell {

    private static ShellControl local;
    private static ShellControl localPowershell;

    private LocalShell() {}

    public static synchronized ShellControl getShell() {
        if (local == null || !local.isRunning(true)) {
            if (local != null) {
                local.kill();
            }
            local = ProcessControlProvider.get().createLocalProcessControl(true).start();
        }

        return local;
    }

    public static ShellControl get() {
        return getShell();
    }

    public static synchronized ShellControl getLocalPowershell() throws Exception {
        if (OsType.ofLocal() != OsType.WINDOWS) {
            throw new UnsupportedOperationException("PowerShell is only available on Windows");
        }

        if (localPowershell == null || !localPowershell.isRunning(true)) {
            localPowershell = getShell().subShell(ShellDialects.POWERSHELL).start();
        }

        return localPowershell;
    }

    public static synchronized void reset() {
        if (localPowershell != null) {
            localPowershell.kill();
            localPowershell = null;
        }
        if (local != null) {
            local.kill();
            local = null;
        }
    }
}
