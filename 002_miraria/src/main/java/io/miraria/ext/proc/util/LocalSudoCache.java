/*
 * Caches sudo facts for one shell. requiresPassword is false for root or Windows shells; otherwise
 * it returns the flag set by setRequiresPassword, or true when that was never called.
 * getSudoExecutable probes once and keeps the outcome, a miss included, so later calls skip the
 * lookup. All methods lock the instance.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.SudoCache;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public final class LocalSudoCache implements SudoCache {

    private final ShellControl shellControl;
    private Boolean passwordRequired;
    /**
     * Null means not yet probed. A reference holding null means the probe found no usable sudo,
     * which comes back as an empty Optional.
     */
    private AtomicReference<FilePath> cachedExecutable;

    public LocalSudoCache(ShellControl shellControl) {
        this.shellControl = shellControl;
    }

    @Override
    public synchronized void setRequiresPassword() {
        passwordRequired = true;
    }

    @Override
    public synchronized boolean requiresPassword() throws Exception {
        if (shellControl.view().isRoot()) {
            return false;
        }

        if (shellControl.getOsType() == OsType.WINDOWS) {
            return false;
        }

        if (passwordRequired != null) {
            return passwordRequired;
        }

        return true;
    }

    @Override
    public synchronized Optional<FilePath> getSudoExecutable() throws Exception {
        if (cachedExecutable != null) {
            return Optional.ofNullable(cachedExecutable.get());
        }

        // On non-Windows shells a found sudo.ws wins over plain sudo. Only the bare name is
        // cached, not the path findProgram returned.
        if (shellControl.getOsType() != OsType.WINDOWS
                && shellControl.view().findProgram("sudo.ws").isPresent()) {
            cachedExecutable = new AtomicReference<>(FilePath.of("sudo.ws"));
            return Optional.ofNullable(cachedExecutable.get());
        }

        var sudo = shellControl.view().findProgram("sudo");
        if (sudo.isPresent()) {
            // Windows accepts any sudo that is found. Elsewhere, a path containing system32/sudo
            // (compared in lower case) is rejected and falls through to the cached miss.
            if (shellControl.getOsType() == OsType.WINDOWS
                    || !sudo.get().toString().toLowerCase().contains("system32/sudo")) {
                cachedExecutable = new AtomicReference<>(FilePath.of("sudo"));
                return Optional.ofNullable(cachedExecutable.get());
            }
        }

        cachedExecutable = new AtomicReference<>(null);
        return Optional.ofNullable(cachedExecutable.get());
    }
}
