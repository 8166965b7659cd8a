/*
 * Describes how a distribution shell reaches the Windows system above it: files yes, same users
 * and executable environment no, executables only while interop is enabled. Path translation runs
 * wslpath inside the distribution session.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.core.FilePath;

final class WslParentSystemAccess implements ParentSystemAccess {

    private EClosure owner;

    WslParentSystemAccess(EClosure owner) {
        this.owner = owner;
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
    public boolean supportsExecutables() throws Exception {
        // Reads the WSLInterop binfmt_misc entry inside the distribution; content starting with
        // disabled turns executables off. Any read error is reported as an omitted error event and
        // also counts as unsupported.
        var parentControl = owner.store.getOrStartSession();
        try {
            var content =
                    parentControl.view().readTextFile(FilePath.of("/proc/sys/fs/binfmt_misc/WSLInterop"));
            var disabled = content.startsWith("disabled");
            return !disabled;
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).omit().handle();
            return false;
        }
    }

    @Override
    public boolean supportsExecutableEnvironment() {
        return false;
    }

    @Override
    public FilePath translateFromLocalSystemPath(FilePath l) throws Exception {
        var parentControl = owner.store.getOrStartSession();
        // -u maps a Windows path to its Linux form; stdout becomes the result and a failing
        // command throws.
        var path = parentControl.command(CommandBuilder.of().add("wslpath", "-u").addFile(l))
                .readStdoutOrThrow();
        return FilePath.of(path);
    }

    @Override
    public FilePath translateToLocalSystemPath(FilePath w) throws Exception {
        var parentControl = owner.store.getOrStartSession();
        // -w runs the reverse direction.
        var path = parentControl.command(CommandBuilder.of().add("wslpath", "-w").addFile(w))
                .readStdoutOrThrow();
        return FilePath.of(path);
    }

    @Override
    public boolean isIdentity() {
        return false;
    }
}
