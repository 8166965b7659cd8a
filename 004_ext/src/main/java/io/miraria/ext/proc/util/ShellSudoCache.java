package io.miraria.ext.proc.util;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.SudoCache;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Caches sudo lookups for one shell. All accessors are synchronized, so the program search runs at
 * most once per instance.
 */
public final class ShellSudoCache implements SudoCache {

    private final ShellControl shellControl;
    private Boolean passwordRequired;
    private AtomicReference<FilePath> cachedSudoExecutable;

    public ShellSudoCache(ShellControl shellControl) {
        this.shellControl = shellControl;
    }

    @Override
    public synchronized void setRequiresPassword() {
        passwordRequired = true;
    }

    @Override
    public synchronized boolean requiresPassword() throws Exception {
        // Root shells and Windows never report a password requirement, even after
        // setRequiresPassword was called.
        if (shellControl.view().isRoot()) {
            return false;
        }

        if (shellControl.getOsType() == OsType.WINDOWS) {
            return false;
        }

        // Assume a password is required unless it has been set otherwise
        return passwordRequired != null ? passwordRequired : true;
    }

    @Override
    public synchronized Optional<FilePath> getSudoExecutable() throws Exception {
        // A non-null reference marks the lookup as done, even when it holds null. A missing sudo
        // is therefore not searched for again on this shell.
        if (cachedSudoExecutable != null) {
            return Optional.ofNullable(cachedSudoExecutable.get());
        }

        var lookup = new AtomicReference<FilePath>();
        // Outside of Windows, prefer sudo.ws if available, otherwise fall back to regular sudo
        if (shellControl.getOsType() != OsType.WINDOWS
                && shellControl.view().findProgram("sudo.ws").isPresent()) {
            lookup.set(FilePath.of("sudo.ws"));
        } else {
            var regularSudo = shellControl.view().findProgram("sudo");
            // On Windows, if regular sudo is found, we can use it
            // On other OSes, make sure we don't find the Windows sudo builtin over WSL
            if (regularSudo.isPresent()
                    && (shellControl.getOsType() == OsType.WINDOWS
                            || !regularSudo.get().toString().toLowerCase().contains("system32/sudo"))) {
                // Only the bare name is stored, not the found path, so the shell resolves it again
                // when the command runs.
                lookup.set(FilePath.of("sudo"));
            } else {
                lookup.set(null);
            }
        }

        cachedSudoExecutable = lookup;
        return Optional.ofNullable(cachedSudoExecutable.get());
    }
}
