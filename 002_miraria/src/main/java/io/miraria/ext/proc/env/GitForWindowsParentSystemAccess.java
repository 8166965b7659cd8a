/*
 * Tells the parent shell what a Git for Windows sub-shell can share with it, and converts paths
 * between Windows and Unix form. The capability answers are fixed: only file system access is
 * reported as supported. Path conversion runs cygpath in the Git for Windows store's own session,
 * so it needs that session to start.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.app.util.FilePath;

import lombok.AllArgsConstructor;

@AllArgsConstructor
final class GitForWindowsParentSystemAccess implements ParentSystemAccess {

    private GitForWindowsShellFunction owner;

    @Override
    public boolean samePermissions() {
        return false;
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
    public FilePath translateFromLocalSystemPath(FilePath path) throws Exception {
        // Gets the store's session, starting it if needed, and runs cygpath --unix on the path.
        // readStdoutOrThrow turns a failed run into an exception instead of a path.
        return FilePath.of(owner.store.getOrStartSession()
                .command(CommandBuilder.of().add("cygpath", "--unix").addFile(path))
                .readStdoutOrThrow());
    }

    @Override
    public FilePath translateToLocalSystemPath(FilePath path) throws Exception {
        // The reverse direction uses cygpath --windows in the same session.
        return FilePath.of(owner.store.getOrStartSession()
                .command(CommandBuilder.of().add("cygpath", "--windows").addFile(path))
                .readStdoutOrThrow());
    }

    @Override
    public boolean isIdentity() {
        // Returns false because paths differ between the two sides, so callers must convert them.
        return false;
    }
}
