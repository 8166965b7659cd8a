/*
 * Discovers hosts on the local network by first pinging broadcast addresses so the host fills its
 * neighbour tables, then reading those tables with the Windows or Unix scanners. The per-OS
 * entries are converted to GenericArpTableEntry, merged, reduced to one entry per address, and
 * filtered to private IPv4 addresses.
 */
package io.miraria.ext.proc.network;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.core.OsType;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

public final class NetworkScan {

    public static List<GenericArpTableEntry> scanNetwork(ShellControl parent) throws Exception {
        // Ping broadcast addresses first so that neighbours appear in the neighbour tables
        if (parent.getOsType() == OsType.WINDOWS) {
            // -n 1 sends a single echo request and -w 1 sets the reply timeout in milliseconds.
            parent.command(CommandBuilder.of().add("ping", "-n", "1", "-w", "1", "192.168.0.255"))
                    .executeAndCheck();
            parent.command(CommandBuilder.of().add("ping", "-n", "1", "-w", "1", "192.168.1.255"))
                    .executeAndCheck();
            parent.command(CommandBuilder.of().add("ping", "-n", "1", "-w", "1", "192.168.122.255"))
                    .executeAndCheck();
            parent.command(CommandBuilder.of().add("ping", "-n", "1", "-w", "1", "192.168.189.255"))
                    .executeAndCheck();
        } else {
            // Without ping the broadcast step is skipped and only entries already in the tables
            // are read.
            if (parent.view().findProgram("ping").isPresent()) {
                var addr = "255.255.255.255";
                // The timeout flag differs by platform: -t on macOS and BSD, -W elsewhere, each
                // given 1.
                var flag = parent.getOsType() == OsType.MACOS || parent.getOsType() == OsType.BSD ? "-t" : "-W";
                parent.command(CommandBuilder.of().add("ping", "-c", "1", flag, "1", addr)).executeAndCheck();
            }
        }

        List<GenericArpTableEntry> entries = switch (parent.getOsType()) {
            // The Windows table carries no hostnames, so each entry gets null.
            case OsType.Windows ignored -> {
                yield ArpWindowsScan.readArpTable(parent).stream()
                        .map(entry -> new GenericArpTableEntry(null, entry.getAddress(), entry.getMacAddress()))
                        .toList();
            }
            default -> {
                // Arp entries are added before ip entries so that, when both tables list the same
                // address, the deduplication below keeps the arp entry with its hostname.
                List<GenericArpTableEntry> all = new ArrayList<>();
                var arp = ArpUnixScan.readArpTable(parent).stream()
                        .map(entry -> new GenericArpTableEntry(entry.getHostname(), entry.getAddress(), entry.getMacAddress()))
                        .toList();
                var ip = IpUnixScan.readIpTable(parent).stream()
                        .map(entry -> new GenericArpTableEntry(null, entry.getAddress(), entry.getMacAddress()))
                        .toList();
                all.addAll(arp);
                all.addAll(ip);
                yield all;
            }
        };
        // Keep only the first entry per address
        var seen = new LinkedHashSet<Object>();
        // seen.add returns false for an address already recorded, so later duplicates drop out;
        // this runs before the address check, so the first entry for an address decides whether it
        // is kept.
        return entries.stream()
                .filter(genericArpTableEntry -> seen.add(genericArpTableEntry.getAddress()))
                .filter(genericArpTableEntry -> isUsableAddress(genericArpTableEntry.getAddress()))
                .toList();
    }

    /**
     * Accepts only text that parses as an IPv4 literal and lies in a site-local range (10/8,
     * 172.16/12, 192.168/16); anything else, such as an IPv6 literal, yields false.
     */
    private static boolean isUsableAddress(String ip) {
        Inet4Address addr;
        try {
            addr = Inet4Address.ofLiteral(ip);
        } catch (IllegalArgumentException e) {
            return false;
        }

        if (addr.isAnyLocalAddress()
                || addr.isLinkLocalAddress()
                || addr.isLoopbackAddress()
                || addr.isMCLinkLocal()
                || addr.isMulticastAddress()
                || addr.isMCGlobal()
                || addr.isMCNodeLocal()
                || addr.isMCOrgLocal()
                || addr.isMCSiteLocal()) {
            return false;
        }

        if (!addr.isSiteLocalAddress()) {
            return false;
        }

        return true;
    }

        /**
         * Equality and hash code cover all three fields, hostname included.
         */
        @EqualsAndHashCode
        @Getter
        @ToString
    public static class GenericArpTableEntry {

        private final String hostname;
        private final String address;
        private final String macAddress;

            public GenericArpTableEntry(String hostname, String address, String macAddress) {
                this.hostname = hostname;
                this.address = address;
                this.macAddress = macAddress;
            }
    }
}
