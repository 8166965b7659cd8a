/*
 * Lists IPv4 hosts near the session's machine by reading its neighbor tables, optionally after
 * pinging a broadcast address first so that peers answer and show up there. Windows sessions use
 * `NetworkScanWindows.listArpEntries` and resolve names with nslookup. Every other OS merges
 * `NetworkScanUnix.listArpEntries` with `listIpNeighbors` and resolves through `lookupHostname`.
 * Names are looked up only when `resolve` is set. The merged list is deduplicated by address,
 * keeping the first occurrence, and then reduced to site-local addresses.
 */
package io.miraria.ext.proc.network;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.core.OsType;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import lombok.Value;

public final class HostScanner {

    /**
     * Value type for one found host: `dnsName` comes from name resolution, `hostname` from the
     * neighbor listing itself, and `address` is the text that is later parsed as an IPv4 literal.
     */
    @Value
    public static class HostEntry {
        String dnsName;
        String hostname;
        String address;
        String macAddress;

        @Override
        public String toString() {
            return "NetworkScan.GenericArpTableEntry(dnsName=" + dnsName + ", hostname=" + hostname + ", address="
                    + address + ", macAddress=" + macAddress + ")";
        }
    }

    public static List<HostEntry> scanHosts(ShellControl session, String broadcastAddress, boolean resolve)
            throws Exception {

        // With no broadcast address no ping is sent, and only what the tables already hold is
        // returned.
        if (broadcastAddress != null) {
            if (session.getOsType() == OsType.WINDOWS) {
                session.command(CommandBuilder.of().add("ping", "-n", "1", "-w", "1", broadcastAddress))
                        .executeAndCheck();
            } else if (session.view().findProgram("ping").isPresent()) {
                var broadcastFlag =
                        session.getOsType() == OsType.MACOS || session.getOsType() == OsType.BSD ? "-t" : "-W";
                session.command(CommandBuilder.of().add("ping", "-c", "1", broadcastFlag, "1", broadcastAddress))
                        .executeAndCheck();

                // A second ping goes to the limited broadcast address. Non-BSD pings get `-b`,
                // which Linux ping needs to target a broadcast address, while macOS and BSD pass
                // null in that position.
                String broadcastAddr = "255.255.255.255";
                var explicitBroadcast =
                        session.getOsType() == OsType.MACOS || session.getOsType() == OsType.BSD ? null : "-b";
                session.command(CommandBuilder.of()
                                .add("ping", explicitBroadcast, "-c", "1", broadcastFlag, "1", broadcastAddr))
                        .executeAndCheck();
            }
        }

        // Only the `OsType.Windows` type pattern gets the nslookup branch; every other OS type,
        // including macOS and BSD, takes the default branch.
        List<HostEntry> entries =
                switch (session.getOsType()) {
                    case OsType.Windows ignored -> {
                        List<HostEntry> windowsEntries = new ArrayList<>();
                        for (var arpEntry : NetworkScanWindows.listArpEntries(session)) {
                            String dnsName = null;
                            if (resolve) {
                                var nslookupOut = session.command(
                                                CommandBuilder.of().add("nslookup", "-timeout=1", arpEntry.getIp()))
                                        .readStdoutIfPossible();
                                if (nslookupOut.isPresent()) {
                                    // The first "Name:" line of the nslookup output becomes the
                                    // DNS name. Missing output or no such line leaves it null.
                                    var matcher = Pattern.compile("Name:\\s+(.+)").matcher(nslookupOut.get());
                                    if (matcher.find()) {
                                        dnsName = matcher.group(1);
                                    }
                                }
                            }
                            // Windows entries never carry a listing hostname, so the label and
                            // entry name fall back to the DNS name or IP.
                            windowsEntries.add(new HostEntry(dnsName, null, arpEntry.getIp(), arpEntry.getMacAddress()));
                        }
                        yield windowsEntries;
                    }
                    default -> {
                        List<HostEntry> ipListEntries = new ArrayList<>();
                        for (var e : NetworkScanUnix.listArpEntries(session)) {
                            ipListEntries.add(new HostEntry(
                                    resolve ? NetworkScanUnix.lookupHostname(session, e.getAddress()) : null,
                                    e.getHostname(),
                                    e.getAddress(),
                                    e.getMacAddress()));
                        }

                        List<HostEntry> ipArpEntries = new ArrayList<>();
                        for (var e : NetworkScanUnix.listIpNeighbors(session)) {
                            // Entries from `listIpNeighbors` carry no listing hostname, unlike
                            // those from `listArpEntries`.
                            ipArpEntries.add(new HostEntry(
                                    resolve ? NetworkScanUnix.lookupHostname(session, e.getAddress()) : null,
                                    null,
                                    e.getAddress(),
                                    e.getMacAddress()));
                        }

                        // The ARP entries go first, so when both sources list the same address the
                        // deduplication below keeps the ARP copy, together with its hostname.
                        var combined = new ArrayList<>(ipListEntries);
                        combined.addAll(ipArpEntries);
                        yield combined;
                    }
                };

        // The predicate holds state and keeps only the first entry seen for each address, which
        // relies on this stream being sequential and ordered.
        entries = entries.stream().filter(new Predicate<>() {
            private final Set<Object> seen = new LinkedHashSet<>();

            @Override
            public boolean test(HostEntry e) {
                return seen.add(e.getAddress());
            }
        }).toList();
        entries = entries.stream().filter(e -> isSiteLocalHost(e.getAddress())).toList();
        return entries;
    }

    private static boolean isSiteLocalHost(String hostAddress) {
        Inet4Address address;
        // Only IPv4 literal text parses; a host name or IPv6 text throws
        // `IllegalArgumentException` and counts as not local.
        try {
            address = Inet4Address.ofLiteral(hostAddress);
        } catch (IllegalArgumentException ignored) {
            return false;
        }

        if (address.isAnyLocalAddress()
                || address.isLinkLocalAddress()
                || address.isLoopbackAddress()
                || address.isMCLinkLocal()
                || address.isMulticastAddress()
                || address.isMCGlobal()
                || address.isMCNodeLocal()
                || address.isMCOrgLocal()
                || address.isMCSiteLocal()) {
            return false;
        }

        if (!address.isSiteLocalAddress()) {
            return false;
        }

        return true;
    }
}
