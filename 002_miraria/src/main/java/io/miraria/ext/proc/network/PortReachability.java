package io.miraria.ext.proc.network;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellControl;

import lombok.SneakyThrows;

/**
 * Port reachability probing using whichever of the supported tools is present on the target shell.
 */
public final class PortReachability {

    /**
     * Tries {@code nc} first, then {@code socat}, then {@code ssh-keyscan}. If none of them is
     * available, the port is assumed to be reachable.
     */
    @SneakyThrows
    public static boolean probeReachable(ShellControl cc, String host, int port) {
        var hasNc =
                cc.view().getCachedPredicate("ncAvailable", () -> cc.view().findProgram("nc").isPresent());
        if (hasNc) {
            return cc.command(CommandBuilder.of().add("nc", "-z", "-v", "-w", "1")
                            .addQuoted(host)
                            .add(port + ""))
                    .executeAndCheck();
        }

        var hasSocat =
                cc.view().getCachedPredicate("socatAvailable", () -> cc.view().findProgram("socat").isPresent());
        if (hasSocat) {
            return cc.command(CommandBuilder.of().add("socat", "/dev/null").addQuoted("TCP:" + host + ":" + port + ",connect-timeout=2"))
                    .executeAndCheck();
        }

        // A refused connection counts as unreachable; otherwise a zero exit code or any output
        // counts as reachable.
        var hasKeyscan = cc.view()
                .getCachedPredicate("sshKeyscanAvailable", () -> cc.view().findProgram("ssh-keyscan").isPresent());
        if (hasKeyscan) {
            CommandControl cmd = cc.command(CommandBuilder.of()
                    .add("ssh-keyscan", "-p", port + "", "-T", "1", "-t", "rsa")
                    .addQuoted(host));
            var output = cmd.readStdoutAndStderr();
            var rc = cmd.getExitCode();
            return !output[1].contains("Connection refused") && (rc == 0 || !output[0].isEmpty() || !output[1].isEmpty());
        }

        return true;
    }

    /**
     * Checks with {@code ssh-keyscan} whether an SSH server answers on the given port, using a
     * timeout of three seconds.
     */
    public static boolean isSshReachable(ShellControl cc, String host, int port) {
        return isSshReachableWithTimeout(cc, host, port, 3);
    }

    /**
     * Same as {@link #isSshReachable} but with an adjustable timeout in seconds.
     */
    @SneakyThrows
    public static boolean isSshReachableWithTimeout(ShellControl cc, String host, int port, int timeoutSeconds) {
        String stdout;
        String stderr;
        long rc;

        try (var cmd = cc.command(CommandBuilder.of()
                        .add("ssh-keyscan", "-p", port + "", "-T", timeoutSeconds + "", "-t", "rsa")
                        .addQuoted(host))
                .start()) {
            var output = cmd.readStdoutAndStderr();
            stdout = output[0];
            stderr = output[1];
            rc = cmd.getExitCode();
        }

        if (rc == 0) {
            return true;
        }
        if (!stdout.isEmpty()) {
            return true;
        }

        // Some servers drop the connection during key negotiation, which still shows that the
        // port speaks SSH.
        if (stderr.contains("unsupported KEX method") || stderr.contains("Connection closed by remote host")) {
            return true;
        }

        return false;
    }
}
