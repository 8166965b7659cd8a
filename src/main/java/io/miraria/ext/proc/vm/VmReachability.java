/*
 * Tells whether a VM's guest listens on the store's SSH port. It runs a check inside the guest
 * through the store's guest exec predicate, whose success is the answer.
 */
package io.miraria.ext.proc.vm;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.core.OsType;

import lombok.SneakyThrows;

public final class VmReachability {

    @SneakyThrows
    public static boolean checkReachable(VmSshStore<?> store, ShellControl hostShell, OsType.Any guestOs) {
        // A null guest OS counts as unreachable, and nothing is run.
        if (guestOs == null) {
            return false;
        }

        // The port defaults to 22, and every OS other than Windows gets the shell check.
        var port = store.getPort() != null ? store.getPort() : 22;
        var command = guestOs == OsType.WINDOWS ? windowsListenCheck(port) : unixListenCheck(port);
        return store.guestExecPredicate(hostShell).apply(command);
    }

    private static CommandBuilder unixListenCheck(int port) {
        // Either ss or netstat lists the sockets. The port must follow a dot or colon and precede
        // whitespace, so 22 matches ":22 " but not ":2222" or ":220".
        var script = "(ss -ltn 2>/dev/null || netstat -an 2>/dev/null) | grep -i listen | grep -Eq '[.:]" + port
                + "[[:space:]]'";
        return CommandBuilder.of().add("sh", "-c").addQuoted(script);
    }

    private static CommandBuilder windowsListenCheck(int port) {
        var script = "if (Get-NetTCPConnection -State Listen -LocalPort " + port
                + " -ErrorAction SilentlyContinue) { exit 0 } else { exit 1 }";
        return CommandBuilder.of().add("powershell", "-NoProfile", "-NonInteractive", "-Command").addQuoted(script);
    }
}
