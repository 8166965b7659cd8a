/*
 * Keeps one shared local shell, a Windows PowerShell sub shell of it, and one shell per owner
 * class. All of this is static state guarded by the class lock. Each getter checks liveness with a
 * refresh and replaces a dead session by killing it and starting a new one. reset kills every
 * session.
 */
package io.miraria.app.process;

import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.core.OsType;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.SneakyThrows;

/**
 * The application's own shell sessions on the local system, started on first use.
 */
public final class LocalShell {

    private static ShellControl local;
    private static ShellControl localPowershell;
    private static final Map<Class<?>, ShellControl> owned = new HashMap<>();

    private LocalShell() {}

    public static synchronized ShellControl getShell() {
        // The stale session is killed before a new local process control is created and started.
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

    public static synchronized ShellControl get(Class<?> owner) {
        var existing = owned.get(owner);
        if (existing == null || !existing.isRunning(true)) {
            if (existing != null) {
                existing.kill();
            }
            // Each owner class gets a session separate from the shared one and from every other
            // owner's session.
            existing = ProcessControlProvider.get().createLocalProcessControl(true).start();
            owned.put(owner, existing);
        }

        return existing;
    }

    /**
     * The local PowerShell, which only Windows has.
     */
    @SneakyThrows
    public static synchronized Optional<ShellControl> getLocalPowershell() {
        if (OsType.ofLocal() != OsType.WINDOWS) {
            return Optional.empty();
        }

        if (localPowershell == null || !localPowershell.isRunning(true)) {
            // Built as a sub shell of the shared local shell, which getShell may restart first.
            localPowershell = getShell().subShell(ShellDialects.POWERSHELL).start();
        }

        return Optional.of(localPowershell);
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
        // Owned sessions are killed and the map is emptied, so the next get(owner) starts a fresh
        // session.
        owned.values().forEach(ShellControl::kill);
        owned.clear();
    }
}
