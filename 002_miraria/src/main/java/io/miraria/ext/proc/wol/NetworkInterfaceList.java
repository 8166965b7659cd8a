/*
 * Lists the non-loopback network interfaces of a shell store's machine, or of the local machine
 * when no store is given, as name, IPv4, MAC and broadcast entries. A local session reads the Java
 * NetworkInterface API directly. A remote one is handled by OS and available tools: PowerShell on
 * Windows, otherwise ifconfig -a, otherwise ip link, and an empty list when none apply. Which
 * fields get filled depends on the branch taken: only the local and ifconfig paths can yield a
 * broadcast address, and the ip link path yields no IPv4 either.
 */
package io.miraria.ext.proc.wol;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.ShellStore;
import io.miraria.core.OsType;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.Value;

public final class NetworkInterfaceList {

    /**
     * Immutable value for one interface; mac is set on every path below, while ipv4 and broadcast
     * may be null depending on how the list was gathered.
     */
    @Value
    public static class Entry {
        String name;
        String ipv4;
        String mac;
        String broadcast;
    }

    public static List<Entry> list(DataStoreEntryRef<ShellStore> storeRef) throws Exception {
        // A null reference means the local machine; otherwise a session to the store is obtained
        // or started.
        var sc = storeRef != null ? storeRef.getStore().getOrStartSession() : LocalShell.getShell();
        if (sc.isLocal()) {
            var interfaces = NetworkInterface.networkInterfaces().toList();
            var result = new ArrayList<Entry>();
            for (var in : interfaces) {
                if (in.isLoopback()) {
                    continue;
                }

                String name = in.getDisplayName();
                var ipv4Addresses = in.getInterfaceAddresses().stream()
                        .filter(nif -> nif.getAddress() instanceof Inet4Address)
                        .toList();
                // Only the first IPv4 address is used, and an interface whose first IPv4 address
                // has no broadcast address is dropped entirely.
                if (ipv4Addresses.isEmpty() || ipv4Addresses.getFirst().getBroadcast() == null) {
                    continue;
                }

                String ip = ipv4Addresses.getFirst().getAddress().getHostAddress();
                String broadcast = ipv4Addresses.getFirst().getBroadcast().getHostAddress();

                // Interfaces without a hardware address are skipped
                byte[] mac = in.getHardwareAddress();
                if (mac != null) {
                    // Each byte becomes two lowercase hex digits joined by colons, e.g. bytes
                    // 0x00, 0x1A, 0xFF give 00:1a:ff; six bytes need 17 characters, within the 18
                    // reserved.
                    StringBuilder macString = new StringBuilder(18);
                    for (byte b : mac) {
                        if (macString.length() > 0)
                            macString.append(':');
                        macString.append(String.format("%02x", b));
                    }
                    result.add(new Entry(name, ip, macString.toString(), broadcast));
                }
            }
            return result;
        }

        // On remote Windows, Get-NetIPConfiguration prints a headerless table of first IPv4
        // address, MAC and interface alias; no broadcast address is gathered here, so it stays
        // null.
        if (sc.getOsType() == OsType.WINDOWS) {
            return sc.enforceDialect(ShellDialects.POWERSHELL, psSc -> {
                var out = psSc.command(
                                """
Get-NetIPConfiguration |
    select @{n='IPv4Address';e={$_.IPv4Address[0]}},
           @{n='MacAddress'; e={$_.NetAdapter.MacAddress}},
           @{n='Name';e={$_.InterfaceAlias}} | Format-Table -HideTableHeaders
""")
                        .readStdoutOrThrow();
                return out.lines()
                        .filter(s -> !s.isBlank())
                        .map(s -> {
                            // Each line must hold IP, MAC and alias separated by runs of spaces.
                            // The limit of 3 keeps spaces inside the alias.
                            var split = s.trim().split("\\s+", 3);
                            var ip = split[0];
                            // Lowercased to match the MAC format the other branches produce.
                            var mac = split[1].toLowerCase();
                            var name = split[2];
                            return new Entry(name, ip, mac, null);
                        })
                        .toList();
            });
        } else if (sc.view().findProgram("ifconfig").isPresent()) {
            var out = sc.command(CommandBuilder.of().add("ifconfig", "-a")).readStdoutOrThrow();
            String name = null;
            String ip = null;
            String mac = null;
            String broadcast = null;
            var ifs = new ArrayList<Entry>();

            // An empty line is appended so the final interface block is flushed in the same way as
            // blocks ended by a new header or blank line.
            for (String line :
                    Stream.concat(out.lines(), Stream.of("")).toList()) {
                // A header line such as 'eth0: flags=...' starts a new interface named by
                // everything before the first colon.
                var ifPattern = Pattern.compile("^([^:]+): ");
                var ifMatcher = ifPattern.matcher(line);
                var newIf = ifMatcher.find();
                // A new header or blank line closes the current block, which is kept only if both
                // a name and a MAC were seen; IPv4 and broadcast may still be null.
                if (newIf || line.isEmpty()) {
                    if (name != null && mac != null) {
                        ifs.add(new Entry(name, ip, mac, broadcast));
                    }
                }

                if (newIf) {
                    name = ifMatcher.group(1);
                    ip = null;
                    mac = null;
                    broadcast = null;
                    continue;
                }

                var macPattern = Pattern.compile("ether ([a-zA-Z0-9:]+)");
                var macMatcher = macPattern.matcher(line);
                if (macMatcher.find()) {
                    mac = macMatcher.group(1).toLowerCase();
                    continue;
                }

                var ipPattern = Pattern.compile("inet (\\d+\\.\\d+\\.\\d+\\.\\d+)");
                var ipMatcher = ipPattern.matcher(line);
                if (ipMatcher.find()) {
                    ip = ipMatcher.group(1);
                }

                var broadcastPattern = Pattern.compile("broadcast (\\d+\\.\\d+\\.\\d+\\.\\d+)");
                var broadcastIpMatcher = broadcastPattern.matcher(line);
                if (broadcastIpMatcher.find()) {
                    broadcast = broadcastIpMatcher.group(1);
                }
            }
            return ifs;
        } else if (sc.view().findProgram("ip").isPresent()) {
            var out = sc.command(CommandBuilder.of().add("ip", "link")).readStdoutOrThrow();
            // Splitting on a newline followed by an index and colon separates devices; the first
            // chunk keeps its leading 'N: ' prefix, which the pattern below tolerates.
            var devices = out.split("\n\\d+: ");
            var ifs = new ArrayList<Entry>();
            for (String device : devices) {
                // DOTALL lets .+ cross line breaks so the header and the later link/ether line
                // match together, e.g. 'eth0: <...>' followed by 'link/ether aa:bb:cc:dd:ee:ff brd
                // ...' gives eth0 and that MAC; devices without a link/ether line are skipped.
                var devicePattern = Pattern.compile("((?:\\d+: )?[^:]+):.+link/ether ([a-zA-Z0-9:]+)", Pattern.DOTALL);
                var deviceMatcher = devicePattern.matcher(device);
                if (deviceMatcher.find()) {
                    var name = deviceMatcher.group(1);
                    var mac = deviceMatcher.group(2).toLowerCase();
                    ifs.add(new Entry(name, null, mac, null));
                }
            }
            return ifs;
        }

        // Non-Windows remote systems with neither ifconfig nor ip yield no entries.
        return List.of();
    }
}
