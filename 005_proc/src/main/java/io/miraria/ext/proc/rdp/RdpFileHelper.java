/*
 * Checks whether a TCP port shows up in netstat output, and makes sure the Windows RemoteApp allow
 * list will not block a given entry. configureAllowList stops early on non-Windows hosts, when the
 * allow list is already disabled, or when the entry is already registered. Otherwise it requires
 * administrator rights and the user's confirmation, in that order, and then disables the allow
 * list through PowerShell. Without rights it reports a localized error with a documentation link
 * and changes nothing.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.core.OsType;

public final class RdpFileHelper {

    public static boolean isPortListening(ShellControl shellControl, int port) throws Exception {
        var string = shellControl.executeSimpleStringCommand("netstat -a -p tcp -n");
        return string.lines().anyMatch(s -> {
            var split = s.strip().split("\\s+");
            return split.length > 1 && split[1].endsWith(":" + port);
        });
    }

    public static void configureAllowList(RdpTunnelStore tunnelStore, String allowEntry) throws Exception {
        var c = tunnelStore.getSession().getShellControl();
        if (c.getOsType() != OsType.WINDOWS) {
            return;
        }

        // 0x80000002 is HKEY_LOCAL_MACHINE
        var value = WindowsRegistry.ofShell(c).readStringValueIfPresent(
                0x80000002,
                "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Terminal Server\\TSAppAllowList",
                "fDisabledAllowList");
        // The allow list counts as disabled only when the value reads exactly "0x1"; if the value
        // is missing, the checks below continue.
        var allowDisabled = value.map(s -> s.equals("0x1")).orElse(false);
        if (allowDisabled) {
            return;
        }

        // Entries starting with "||" name an application key under the allow list's Applications. Any
        // other entry is substring-matched against the "Path" values found below it.
        var found = allowEntry.startsWith("||")
                ? WindowsRegistry.ofShell(c)
                        .keyExists(
                                0x80000002,
                                "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Terminal Server\\TSAppAllowList\\Applications\\"
                                        + allowEntry.substring(2))
                : WindowsRegistry.ofShell(c)
                        .findValuesRecursive(
                                0x80000002,
                                "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Terminal Server\\TSAppAllowList",
                                "Path")
                        .map(s -> s.contains(allowEntry))
                        .orElse(false);
        if (found) {
            return;
        }

        // Running "net.exe session" serves as the permission test, since the registry write below
        // needs rights under HKEY_LOCAL_MACHINE.
        var hasPermission = c.executeSimpleBooleanCommand("net.exe session");
        if (!hasPermission) {
            ErrorEventFactory.fromMessage(AppI18n.get("rdpAllowListBlocked"))
                    .documentationLink(DocumentationLink.RDP_ALLOW_LIST)
                    .handle();
            return;
        }

        var userConfirmed = AppDialog.confirm("rdpSetupAllow");
        if (!userConfirmed) {
            return;
        }

        // Sets fDisabledAllowList to 1, which switches the allow list off as a whole rather than
        // adding allowEntry to it.
        c.executeSimpleCommand(
                "powershell -Command \"Set-ItemProperty -Path 'HKLM:\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Terminal Server\\TSAppAllowList' -Name fDisabledAllowList -Value 1\"");
    }
}
