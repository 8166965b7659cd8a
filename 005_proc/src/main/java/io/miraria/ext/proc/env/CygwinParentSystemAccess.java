/*
 * Tells a Cygwin shell how it may reach the host Windows system. File system access is reported as
 * supported, while same users, executables and executable environments are not. Paths are
 * converted in both directions by running cygpath inside the store's own session, which is reached
 * through the owning control function.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.core.FilePath;

final class CygwinParentSystemAccess implements ParentSystemAccess {

    private CygwinShellControlFunction storeFunction;

    CygwinParentSystemAccess(CygwinShellControlFunction storeFunction) {
        this.storeFunction = storeFunction;
    }

    @Override
    public boolean supportsSameUsers() {
        return false;
    }

    @Override
    public boolean supportsFileSystemAccess() {
        return true;
    }

    @Override
    public boolean supportsExecutables() {
        return false;
    }

    @Override
    public boolean supportsExecutableEnvironment() {
        return false;
    }

    @Override
    public FilePath translateFromLocalSystemPath(FilePath localSystemPath) throws Exception {
        // Each call opens or reuses the Cygwin session and wraps cygpath's stdout as the path; a
        // failing command throws from readStdoutOrThrow.
        var sc = storeFunction.store.getOrStartSession();
        return FilePath.of(sc.command(CommandBuilder.of().add("cygpath", "--unix").addFile(localSystemPath))
                .readStdoutOrThrow());
    }

    @Override
    public FilePath translateToLocalSystemPath(FilePath filePath) throws Exception {
        var sc = storeFunction.store.getOrStartSession();
        return FilePath.of(sc.command(CommandBuilder.of().add("cygpath", "--windows").addFile(filePath))
                .readStdoutOrThrow());
    }

    @Override
    public boolean isIdentity() {
        // False, because paths on the two sides differ and must go through cygpath.
        return false;
    }
}
