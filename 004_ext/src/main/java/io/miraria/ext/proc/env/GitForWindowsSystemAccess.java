/*
 * Converts paths between the Windows host and a Git for Windows environment by running cygpath
 * inside a session of that environment. File system access is reported as supported. Same-user,
 * executable and identity support are not, because every path has to be converted in each
 * direction.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.core.FilePath;

final class GitForWindowsSystemAccess implements ParentSystemAccess {

    private GitForWindowsControlFunction controlFunction;

    GitForWindowsSystemAccess(GitForWindowsControlFunction controlFunction) {
        this.controlFunction = controlFunction;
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
    public FilePath translateFromLocalSystemPath(FilePath s) throws Exception {
        // Each call gets a session of the environment itself and runs one cygpath command. The
        // option --unix converts a Windows path to its POSIX form, and the command's standard
        // output becomes the result.
        var sc = controlFunction.store.getOrStartSession();
        var out = sc.command(CommandBuilder.of().add("cygpath", "--unix").addFile(s)).readStdoutOrThrow();
        return FilePath.of(out);
    }

    @Override
    public FilePath translateToLocalSystemPath(FilePath s) throws Exception {
        // Reverse direction: --windows converts a POSIX path back to its Windows form.
        var sc = controlFunction.store.getOrStartSession();
        var out = sc.command(CommandBuilder.of().add("cygpath", "--windows").addFile(s)).readStdoutOrThrow();
        return FilePath.of(out);
    }

    @Override
    public boolean isIdentity() {
        return false;
    }
}
