/*
 * Checks ssh on a given shell: reachability of a host and port through ssh-keyscan, and presence
 * of the ssh binary in PATH.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.CommandSupport;

import lombok.SneakyThrows;

public final class SshSupport {

    /**
     * SneakyThrows lets checked exceptions from running the command propagate without being
     * declared.
     */
    @SneakyThrows
    public static boolean isHostReachable(ShellControl pc, String host, int port) {
        String stdout, stderr;
        long code;
        try (var c = pc.command(CommandBuilder.of().add("ssh-keyscan", "-p", "" + port).addQuoted(host))
                .start()) {
            String[] streams = c.readStdoutAndStderr();
            stdout = streams[0];
            stderr = streams[1];
            code = c.getExitCode();
        }
        // Any printed host key or an unsupported KEX message shows a server answered, even when
        // keyscan did not complete and the exit code is nonzero.
        if (code == 0 || !stdout.isEmpty() || stderr.contains("unsupported KEX method")) {
            return true;
        }

        return false;
    }

    public static boolean isSshAvailable(ShellControl pc) throws Exception {
        return CommandSupport.isInPath(pc, "ssh");
    }
}
