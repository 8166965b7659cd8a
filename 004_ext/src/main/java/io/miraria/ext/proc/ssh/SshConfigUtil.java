/*
 * Probes SSH reachability through a shell. canScanHost runs ssh-keyscan against a host and port,
 * and isSshAvailable looks for the ssh program on that shell's path.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellControl;

import lombok.SneakyThrows;

public final class SshConfigUtil {

    @SneakyThrows
    public static boolean canScanHost(ShellControl sc, String host, int port) {
        var command = sc.command(CommandBuilder.of().add("ssh-keyscan", "-p", port + "").addQuoted(host));
        String[] idx;
        long exit;
        // Try-with-resources closes the running command once both streams and the exit code have
        // been read.
        try (CommandControl c = command.start()) {
            idx = c.readStdoutAndStderr();
            exit = c.getExitCode();
        }
        var stdout = idx[0];
        var stderr = idx[1];
        return exit == 0 || !stdout.isEmpty() || stderr.contains("unsupported KEX method");
    }

    public static boolean isSshAvailable(ShellControl sc) throws Exception {
        return sc.view().findProgram("ssh").isPresent();
    }
}
