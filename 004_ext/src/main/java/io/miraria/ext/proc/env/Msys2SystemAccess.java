/*
 * Describes what the host offers to the sub-shell. It gives file-system access but no shared
 * users, executables or executable environment. Paths are translated between host and shell form
 * by running cygpath in the store's session.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.core.FilePath;

final class Msys2SystemAccess implements ParentSystemAccess {

    /**
     * Back-reference used only to reach the store and its session.
     */
    Msys2ShellFunction parent;

    Msys2SystemAccess(Msys2ShellFunction parent) {
        this.parent = parent;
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
        // Starts or reuses the store's session and runs cygpath --unix on the path;
        // readStdoutOrThrow throws when the command fails, and stdout becomes the new path.
        var sc = parent.store.getOrStartSession();
        var out = sc.command(CommandBuilder.of().add("cygpath", "--unix").addFile(path))
                .readStdoutOrThrow();
        return FilePath.of(out);
    }

    @Override
    public FilePath translateToLocalSystemPath(FilePath path) throws Exception {
        var sc = parent.store.getOrStartSession();
        // Reverse direction of the same call, using --windows to give the host form.
        var out = sc.command(CommandBuilder.of().add("cygpath", "--windows").addFile(path))
                .readStdoutOrThrow();
        return FilePath.of(out);
    }

    @Override
    public boolean isIdentity() {
        // Not an identity mapping, since the two path forms differ.
        return false;
    }
}
