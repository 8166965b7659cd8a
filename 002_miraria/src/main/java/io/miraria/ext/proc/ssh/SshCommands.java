/*
 * Gathers local helpers for calling OpenSSH tools. It builds ssh-style commands whose executable
 * is resolved against the target shell, and rejects security-key content when the macOS bundled
 * client is in use. It also holds a global flag for config use. The macOS client check runs one
 * local program lookup and caches the answer for the rest of the process.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.LocalShell;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.util.List;

import lombok.Getter;
import lombok.SneakyThrows;

public final class SshCommands {

    @Getter
    private static boolean configEnabled = false;

    /**
     * The executable is resolved lazily for each shell. The .exe suffix depends on the local OS,
     * while the PATH check runs only when the target shell is Windows. Resolution falls back to
     * the bare name whenever no lookup is possible or wanted.
     */
    public static CommandBuilder createSshCommand(String name, boolean leaveDirectlyUntouched) {
        var nameExecutable = OsType.ofLocal() == OsType.WINDOWS ? name + ".exe" : name;
        return CommandBuilder.of()
                .addFile(shellControl -> {
                    if (shellControl != null && shellControl.getOsType() == OsType.WINDOWS) {
                        // Display a link explaining how to install OpenSSH
                        try {
                            CommandSupport.isInLocalPathOrThrow(
                                    "OpenSSH client",
                                    nameExecutable);
                        } catch (Exception ex) {
                            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                                    .link(
                                            "https://learn.microsoft.com/en-us/windows-server/administration/openssh/openssh-overview"));
                            // The exception is rethrown after the error event gets its
                            // installation link, so the caller still sees the failure.
                            throw ex;
                        }
                    }
                    if (leaveDirectlyUntouched) {
                        return FilePath.of(name);
                    }

                    // No shell, but program is required so name is required
                    if (shellControl == null) {
                        return FilePath.of(name);
                    }

                    return shellControl.view().findProgram(name).orElse(FilePath.of(name));
                });
    }

    public static void checkSecurityKeySupport(String keyContent) {
        if (!isAppleSshClient()) {
            return;
        }

        // This is a plain substring test: key text containing "sk-" anywhere is rejected, but only
        // on the bundled macOS client.
        if (keyContent != null && keyContent.contains("sk-")) {
            var ex = new UnsupportedOperationException(
                    "The apple SSH client does not support security keys for FIDO2. " + "Please install openssh with brew install openssh libfido2");
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                    .expected()
                    .documentationLink(DocumentationLink.SSH_MACOS_FIDO2));
            throw ex;
        }
    }

    /**
     * Null until the first check. After that it holds the answer for the process lifetime, so a
     * later ssh install is not noticed.
     */
    private static Boolean appleSshCache;

    @SneakyThrows
    public static synchronized boolean isAppleSshClient() {
        if (appleSshCache != null) {
            return appleSshCache;
        }

        var sshExec = LocalShell.getShell().view().findProgram("ssh");
        // True only on macOS when no ssh is found on the PATH or the one found is /usr/bin/ssh.
        appleSshCache = OsType.ofLocal() == OsType.MACOS
                && (sshExec.isEmpty() || sshExec.get().equals(FilePath.of("/usr/bin/ssh")));
        return appleSshCache;
    }

    public static List<String> getSupportedOptions() {
        return List.of("PKCS11Provider", "RemoteCommand", "WarnWeakCrypto", "UseKeychain");
    }

    /**
     * Sets a process-wide flag that nothing here resets. SshConfigWriter.writeTempConfig mixes the
     * flag into its file name hash.
     */
    public static void enableConfig() {
        configEnabled = true;
    }
}
