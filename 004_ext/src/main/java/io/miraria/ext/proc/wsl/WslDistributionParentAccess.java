/*
 * Describes how a distribution shell relates to the Windows system it runs on. File system access
 * is offered, while identity, shared users and an executable environment are not. Whether
 * executables work depends on the WSL interop setting. Path translation runs wslpath inside the
 * distribution's session: -u turns a Windows path into a distribution path and -w does the
 * reverse.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.core.FilePath;

final class WslDistributionParentAccess implements ParentSystemAccess {

    private WslDistributionShellFunction owner;

    WslDistributionParentAccess(WslDistributionShellFunction owner) {
        this.owner = owner;
    }

    @Override
    public boolean isIdentity() {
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

    /**
     * Reads the WSLInterop binfmt entry. A value starting with "disabled", or a failed read, turns
     * executables off.
     */
    @Override
    public boolean supportsExecutables() throws Exception {
        // The interop file is read through the distribution's own session, so the setting checked
        // is that of the distribution, not of the Windows host.
        var sc = owner.store.getOrStartSession();
        try {
            var binfmWslInteroperPath = FilePath.of("/proc/sys/fs/binfmt_misc/WSLInterop");
            var val = sc.view().readTextFile(binfmWslInteroperPath);
            return !val.startsWith("disabled");
        } catch (Exception ex) {
            // A read failure is recorded without showing it, and executables are then reported as
            // unsupported.
            ErrorEventFactory.fromThrowable(ex).omit().handle();
        }
        return false;
    }

    @Override
    public boolean supportsExecutableEnvironment() {
        return false;
    }

    @Override
    public FilePath translateFromLocalSystemPath(FilePath path) throws Exception {
        var sc = owner.store.getOrStartSession();
        // Example: a Windows path given here comes back as the matching path under the
        // distribution's mount of that drive, as wslpath -u prints it.
        var out = sc.command(CommandBuilder.of().add("wslpath", "-u").addFile(path))
                .readStdoutOrThrow();
        return FilePath.of(out);
    }

    @Override
    public FilePath translateToLocalSystemPath(FilePath path) throws Exception {
        var sc = owner.store.getOrStartSession();
        // The reverse direction: a distribution path becomes a Windows path that the host can
        // open.
        var out = sc.command(CommandBuilder.of().add("wslpath", "-w").addFile(path))
                .readStdoutOrThrow();
        return FilePath.of(out);
    }
}
