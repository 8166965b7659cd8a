/*
 * Reads the Windows arp -a table through the given shell, keeping each row that holds an IPv4
 * address, a dash-separated MAC and a type word.
 */
package io.miraria.ext.proc.network;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Value;

public final class ArpWindowsScan {

    static List<ArpTableEntry> readArpTable(ShellControl parent) throws Exception {
        if (parent.view().findProgram("arp").isEmpty()) {
            return List.of();
        }

        var out = parent.command(CommandBuilder.of().add("arp", "-a")).readStdoutOrThrow();
        // matches() needs the whole line to fit, including at least one trailing whitespace
        // character, so interface and column header lines fall out as null.
        var matcher = Pattern.compile("^\\s+([\\d.]+)\\s+([a-zA-Z0-9-]+)\\s+(\\w+)\\s+$");
        // Rows with the all-ones broadcast MAC are then dropped, and distinct() removes identical
        // rows, compared on all three fields by the equals that @Value generates.
        return out.lines().map(line -> {
            Matcher m;
            if ((m = matcher.matcher(line)).matches()) {
                return new ArpTableEntry(m.group(1), m.group(2), m.group(3));
            }

            return null;
        }).filter(arpTableEntry -> arpTableEntry != null)
                .filter(arpTableEntry -> !arpTableEntry.getMacAddress().equals("ff-ff-ff-ff-ff-ff"))
                .distinct()
                .toList();
    }

    @Value
    static class ArpTableEntry {
        String address;
        String macAddress;
        String type;
    }
}
