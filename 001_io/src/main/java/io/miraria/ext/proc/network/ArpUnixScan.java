/*
 * Lists the neighbour table of a Unix-like host by running arp -a through the given shell and
 * turning each matching output line into a hostname, IPv4 address and MAC address entry.
 */
package io.miraria.ext.proc.network;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Value;

public final class ArpUnixScan {

    /**
     * Returns an empty list when no arp program is found, so callers can merge the result without
     * a null check.
     */
    static List<ArpTableEntry> readArpTable(ShellControl parent) throws Exception {
        if (parent.view().findProgram("arp").isEmpty()) {
            return List.of();
        }

        var out = parent.command(CommandBuilder.of().add("arp", "-a")).readStdoutOrThrow();
        var matcher = Pattern.compile("^(.+?) \\(([\\d.]+)\\) at ([a-zA-Z0-9:]+)");
        return out.lines().map(line -> {
            Matcher m;
            if ((m = matcher.matcher(line)).find()) {
                var hostname = m.group(1);
                // A "?" name stands for an unresolved host and is stored as null.
                if (hostname != null && hostname.equals("?")) {
                    hostname = null;
                }

                return new ArpTableEntry(hostname, m.group(2), m.group(3));
            }

            return null;
        }).filter(arpTableEntry -> arpTableEntry != null).toList();
    }

    @Value
    static class ArpTableEntry {

        String hostname;
        String address;
        String macAddress;
    }
}
