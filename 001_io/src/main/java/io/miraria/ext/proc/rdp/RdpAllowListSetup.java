/*
 * Checks whether a Windows host reached through an RDP tunnel store would block a RemoteApp
 * program through the Terminal Server allow list, and offers to turn that list off when it would.
 * configureAllowList reads the registry through the store's shell. It returns early when the list
 * is already disabled or already holds the program. For a non-admin user it reports an error with
 * a help link. Otherwise it asks before writing the registry value. isPortListening is a separate
 * netstat probe over the same kind of shell.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.core.OsType;

public final class RdpAllowListSetup {
    public static boolean isPortListening(ShellControl sc, int port) throws Exception {
        var s = sc.executeSimpleStringCommand("netstat -a -p tcp -n");
        return s.lines()
                .anyMatch(line -> {
                    var split = line.strip().split("\\s+");
                    return split.length > 1 && split[1].endsWith(":" + port);
                });
    }

    public static void configureAllowList(RdpTunnelStore store, String path) throws Exception {
        var sc = store.getSession().getShellControl();
        // The registry keys and PowerShell used below exist only on Windows, so other systems are
        // left untouched.
        if (sc.getOsType() != OsType.WINDOWS) {
            return;
        }

        var allowDisabled = WindowsRegistry.ofShell(sc)
                .readStringValueIfPresent(
                        WindowsRegistry.HKEY_LOCAL_MACHINE,
                        "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Terminal Server\\TSAppAllowList",
                        "fDisabledAllowList")
                .map(s -> s.equals("0x1"))
                .orElse(false);
        if (allowDisabled) {
            return;
        }

        // Paths starting with || reference a registered allow list entry by its key name
        var allowHasEntry = path.startsWith("||")
                ? WindowsRegistry.ofShell(sc)
                        .keyExists(
                                WindowsRegistry.HKEY_LOCAL_MACHINE,
                                "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Terminal Server\\TSAppAllowList\\Applications\\"
                                        + path.substring(2))
                : WindowsRegistry.ofShell(sc)
                        .findValuesRecursive(
                                WindowsRegistry.HKEY_LOCAL_MACHINE,
                                "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Terminal Server\\TSAppAllowList",
                                "Path")
                        .map(map -> map.contains(path))
                        .orElse(false);
        if (allowHasEntry) {
            return;
        }

        // net.exe session succeeds only from an elevated account, so its result serves as the
        // admin check before anything is written under HKLM.
        var isAdmin = sc.executeSimpleBooleanCommand("net.exe session");
        if (!isAdmin) {
            ErrorEventFactory.fromMessage(AppI18n.get("rdpAllowListBlocked"))
                    .documentationLink(DocumentationLink.RDP_ALLOW_LIST)
                    .handle();
            return;
        }

        // The change is written only after the user agrees, and it turns the whole allow list off
        // rather than adding this one program.
        if (AppDialog.confirm("rdpSetupAllow")) {
            sc.executeSimpleCommand(
                    "powershell -Command \"Set-ItemProperty -Path "
                            + "'HKLM:\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Terminal Server\\TSAppAllowList' "
                            + "-Name fDisabledAllowList "
                            + "-Value 1\"");
        }
    }
}
