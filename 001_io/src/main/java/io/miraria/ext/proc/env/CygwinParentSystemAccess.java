/*
 * Describes how a Cygwin shell relates to the Windows system beneath it. File system access is
 * reported as supported, while same users, executables and executable environment are not, and the
 * mapping is never an identity. Paths are converted in both directions by running cygpath in the
 * session of the Cygwin store held by the owning shell function.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.core.FilePath;

import lombok.AllArgsConstructor;

@AllArgsConstructor
class CygwinParentSystemAccess implements ParentSystemAccess {

    private CygwinShellFunction shellFunction;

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
    public FilePath translateFromLocalSystemPath(FilePath file) throws Exception {
        // Runs cygpath --unix on the file in the session from getOrStartSession() and wraps its
        // stdout as the result; a failing command throws instead of returning a path.
        return FilePath.of(shellFunction
                .store
                .getOrStartSession()
                .command(CommandBuilder.of().add("cygpath", "--unix").addFile(file))
                .readStdoutOrThrow());
    }

    @Override
    public FilePath translateToLocalSystemPath(FilePath file) throws Exception {
        // Uses the same session as the opposite direction; --windows yields the Windows form of
        // the path.
        return FilePath.of(shellFunction
                .store
                .getOrStartSession()
                .command(CommandBuilder.of().add("cygpath", "--windows").addFile(file))
                .readStdoutOrThrow());
    }

    @Override
    public boolean isIdentity() {
        return false;
    }
}
