/*
 * Reads the neighbour table by running ip n show through the given shell, mapping each line that
 * carries a link-layer address to its address, MAC and state.
 */
package io.miraria.ext.proc.network;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Value;

public final class IpUnixScan {

    static List<IpTableEntry> readIpTable(ShellControl parent) throws Exception {
        if (parent.view().findProgram("ip").isEmpty()) {
            return List.of();
        }

        var out = parent.command(CommandBuilder.of().add("ip", "n", "show")).readStdoutOrThrow();
        var matcher = Pattern.compile("^(.+?) dev (\\w+) lladdr ([a-zA-Z0-9:]+) (\\w+)");
        return out.lines().map(line -> {
            Matcher m;
            if ((m = matcher.matcher(line)).find()) {
                // Group 2 is the device name, group 3 the link layer address, group 4 the state
                return new IpTableEntry(m.group(1), m.group(3), m.group(4));
            }

            return null;
        }).filter(arpTableEntry -> arpTableEntry != null).toList();
    }

    @Value
    static class IpTableEntry {

        String address;
        String macAddress;
        String state;
    }
}
