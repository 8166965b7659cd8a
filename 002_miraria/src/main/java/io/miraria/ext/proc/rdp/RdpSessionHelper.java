/*
 * Windows-side helpers for RDP sessions. One checks whether a TCP port is listening by parsing
 * netstat output. The other makes sure a RemoteApp program may run. It reads the TSAppAllowList
 * registry key over the given shell, and if the program is not allowed it either reports an error
 * or, for an administrator who confirms, turns the allow list off.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.OsType;
import io.miraria.app.util.WindowsRegistry;

public final class RdpSessionHelper {

    public static boolean isPortListening(ShellControl sc, int port) throws Exception {
        var cmd = sc.executeSimpleStringCommand("netstat -a -p tcp -n");
        return cmd.lines().anyMatch(line -> {
            // Active Connections

            //  Proto  Local Address          Foreign Address        State
            //  TCP    0.0.0.0:22             0.0.0.0:0              LISTENING
            //  TCP    127.0.0.1:1042         127.0.0.1:54133        ESTABLISHED
            var lineSplit = line.strip().split("\\s+");
            // A blank line splits into a single empty token and is rejected here, as is any
            // one-word line.
            if (lineSplit.length <= 1) {
                return false;
            }

            var address = lineSplit[1];
            if (address.endsWith(":" + port)) {
                return true;
            }

            return false;
        });
    }

    public static void allowRemoteApp(RdpTunnelStore tunnel, String exec) throws Exception {
        // On a non-Windows remote host there is no allow list, so nothing is checked.
        var sc = tunnel.getSession().getShellControl();
        if (sc.getOsType() != OsType.WINDOWS) {
            return;
        }

        // Each remote app must be allowed to be run, unless the allow list is disabled

        // Check allow application status (0x80000002 is HKEY_LOCAL_MACHINE)
        var nla = WindowsRegistry.ofShell(sc)
                .readStringValueIfPresent(
                        0x80000002,
                        "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Terminal Server\\TSAppAllowList",
                        "fDisabledAllowList")
                .map(s -> s.equals("0x1"))
                .orElse(false);
        // When the registry value reads "0x1", the list is disabled and any program may run. An
        // absent value counts as enabled, and the checks continue.
        if (nla) {
            return;
        }

        String programPath;
        boolean allowed;
        // A "||" prefix names a registered app, which is checked as a key under the allow list's Applications.
        // Any other exec is matched against the Path values of all registered apps.
        if (exec.startsWith("||")) {
            programPath = exec.substring(2);
            allowed = WindowsRegistry.ofShell(sc)
                    .keyExists(
                            0x80000002,
                            "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Terminal Server\\TSAppAllowList\\Applications\\"
                                    + programPath);
        } else {
            // The match is a substring test on Path values, so exec only needs to appear within a
            // registered path.
            allowed = WindowsRegistry.ofShell(sc)
                    .findValuesRecursive(
                            0x80000002,
                            "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Terminal Server\\TSAppAllowList",
                            "Path")
                    .map(s -> s.contains(exec))
                    .orElse(false);
        }

        if (!allowed) {
            // Changing the registry needs elevation; the boolean result of "net.exe session"
            // serves as the admin test.
            var isAdmin = sc.executeSimpleBooleanCommand("net.exe session");
            if (!isAdmin) {
                // Without admin rights, the user gets an expected error with a documentation link,
                // and the registry stays unchanged.
                var error = ErrorEventFactory.fromMessage(AppI18n.get("rdpAllowListBlocked"))
                        .expected()
                        .documentationLink(DocumentationLink.RDP_ALLOW_LIST);
                error.handle();
                return;
            }

            var confirm = AppDialog.confirm("rdpSetupAllow");
            if (!confirm) {
                return;
            }

            // Instead of registering this one program, the whole allow list is disabled, so every
            // later call returns early at the first check.
            sc.executeSimpleCommand(
                    "powershell -Command \"Set-ItemProperty -Path 'HKLM:\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Terminal Server\\TSAppAllowList' -Name fDisabledAllowList -Value 1\"");
        }
    }
}
