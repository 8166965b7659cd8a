/*
 * Tells the shell framework how a WSL distribution relates to the Windows system that hosts it.
 * Users and permissions are reported as not shared and file access as possible. Paths are
 * translated both ways by running wslpath inside a session that the store obtains through
 * getOrStartSession.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.core.AppInstallation;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;

import java.util.Objects;

final class WslParentSystemAccess implements ParentSystemAccess {
    private WslShellFunction outer;

    WslParentSystemAccess(WslShellFunction outer) {
        this.outer = Objects.requireNonNull(outer);
    }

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
    public boolean supportsExecutables() throws Exception {
        // Any failure in the checks below is reported through an omitted error event and counts as
        // no executable support.
        var cc = outer.store.getOrStartSession();
        try {
            // Windows interop can be switched off inside the distribution
            var content = cc.view().readTextFile(FilePath.of("/proc/sys/fs/binfmt_misc/WSLInterop"));
            if (content.startsWith("disabled")) {
                return false;
            }

            // With interop not disabled, the outcome of running wslpath -u on the app's install
            // path decides the answer.
            var path = cc.command(CommandBuilder.of()
                            .add("wslpath", "-u")
                            .addFile(AppInstallation.ofCurrent().getBaseInstallationPath()))
                    .executeAndCheck();
            return path;
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).omit().handle();
            return false;
        }
    }

    @Override
    public boolean supportsExecutableEnvironment() {
        return false;
    }

    @Override
    public FilePath translateFromLocalSystemPath(FilePath path) throws Exception {
        var cc = outer.store.getOrStartSession();
        // wslpath -u turns a Windows path into the matching Linux path, and its stdout becomes the
        // result.
        var out = cc.command(CommandBuilder.of().add("wslpath", "-u").addFile(path))
                .readStdoutOrThrow();
        return FilePath.of(out);
    }

    @Override
    public FilePath translateToLocalSystemPath(FilePath path) throws Exception {
        var cc = outer.store.getOrStartSession();
        // The reverse direction: -w turns a Linux path into a Windows path.
        var out = cc.command(CommandBuilder.of().add("wslpath", "-w").addFile(path))
                .readStdoutOrThrow();
        return FilePath.of(out);
    }

    @Override
    public boolean isIdentity() {
        return false;
    }
}
