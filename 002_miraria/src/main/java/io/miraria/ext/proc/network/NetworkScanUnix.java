/*
 * Reads the neighbor tables of a Unix-like shell to find hosts on the local network, and turns
 * addresses into names. listArpEntries parses "arp -a" and listIpNeighbors parses "ip n show".
 * Each first checks that its tool exists on the shell and returns an empty list if not, and each
 * drops every output line its pattern does not match. lookupHostname runs nslookup on one address
 * and takes the name from its reply. The two entry classes are immutable value holders with
 * field-by-field equality.
 */
package io.miraria.ext.proc.network;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NetworkScanUnix {

    /**
     * A missing arp program yields an empty list, but if arp exists and fails, readStdoutOrThrow
     * lets the exception through.
     */
    static List<ArpTableEntry> listArpEntries(ShellControl cc) throws Exception {
        var arpPresent = cc.view().findProgram("arp").isPresent();
        if (!arpPresent) {
            return List.of();
        }

        var lines = cc.command(CommandBuilder.of().add("arp", "-a")).readStdoutOrThrow();
        // Lines look like "<hostname or ?> (<ip>) at <mac> on <interface>"
        var pattern = Pattern.compile("^(.+?) \\(([\\d.]+)\\) at ([a-zA-Z0-9:]+)");

        return lines.lines()
                .map(s -> {
                    Matcher matcher = pattern.matcher(s);
                    if (matcher.find()) {
                        String hostname = matcher.group(1);
                        // The "?" placeholder for an unnamed address becomes null so callers can
                        // test for a missing hostname directly.
                        if (hostname != null && hostname.equals("?")) {
                            hostname = null;
                        }
                        return new ArpTableEntry(hostname, matcher.group(2), matcher.group(3));
                    } else {
                        return null;
                    }
                })
                .filter(arpTableEntry -> arpTableEntry != null)
                .toList();
    }

    /**
     * Same contract as listArpEntries but for the ip tool. The interface name is captured by the
     * pattern but not stored.
     */
    static List<IpTableEntry> listIpNeighbors(ShellControl cc) throws Exception {
        var arpPresent = cc.view().findProgram("ip").isPresent();
        if (!arpPresent) {
            return List.of();
        }

        var lines = cc.command(CommandBuilder.of().add("ip", "n", "show")).readStdoutOrThrow();
        // Lines look like "<ip> dev <interface> lladdr <mac> <state>"
        var pattern = Pattern.compile("^(.+?) dev (\\w+) lladdr ([a-zA-Z0-9:]+) (\\w+)");

        return lines.lines()
                .map(s -> {
                    Matcher matcher = pattern.matcher(s);
                    if (matcher.find()) {
                        return new IpTableEntry(matcher.group(1), matcher.group(3), matcher.group(4));
                    } else {
                        return null;
                    }
                })
                .filter(arpTableEntry -> arpTableEntry != null)
                .toList();
    }

    /**
     * Immutable neighbor row. The state has no getter and is visible only through equals, hashCode
     * and toString.
     */
    static final class IpTableEntry {
        private final String address;
        private final String macAddress;
        private final String state;

        public IpTableEntry(String address, String macAddress, String state) {
            this.address = address;
            this.macAddress = macAddress;
            this.state = state;
        }

        public String getAddress() {
            return this.address;
        }

        public String getMacAddress() {
            return this.macAddress;
        }

        /**
         * Two entries are equal when address, MAC and state all match, where a null field equals
         * only another null.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof IpTableEntry)) return false;
            final IpTableEntry other = (IpTableEntry) o;
            final Object this$address = this.address;
            final Object other$address = other.address;
            if (this$address == null ? other$address != null : !this$address.equals(other$address)) return false;
            final Object this$macAddress = this.macAddress;
            final Object other$macAddress = other.macAddress;
            if (this$macAddress == null ? other$macAddress != null : !this$macAddress.equals(other$macAddress))
                return false;
            final Object this$state = this.state;
            final Object other$state = other.state;
            if (this$state == null ? other$state != null : !this$state.equals(other$state)) return false;
            return true;
        }

        /**
         * Folds the three fields with multiplier 59, using 43 for a null field, over the same
         * fields equals compares.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $address = this.address;
            result = result * PRIME + ($address == null ? 43 : $address.hashCode());
            final Object $macAddress = this.macAddress;
            result = result * PRIME + ($macAddress == null ? 43 : $macAddress.hashCode());
            final Object $state = this.state;
            result = result * PRIME + ($state == null ? 43 : $state.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "NetworkScanUnix.IpTableEntry(address=" + this.address + ", macAddress=" + this.macAddress
                    + ", state=" + this.state + ")";
        }
    }

    /**
     * Returns null both when nslookup yields no readable output and when no "name =" line appears,
     * so null means no name found rather than an error. The -timeout=1 flag asks nslookup for a
     * one-second timeout.
     */
    static String lookupHostname(ShellControl cc, String address) throws Exception {
        var result = cc.command(CommandBuilder.of()
                        .add("nslookup", "-timeout=1", "-type=a", address))
                .readStdoutIfPossible();
        if (result.isEmpty()) {
            return null;
        }

        // The final unescaped dot matches any one character, so the last character of the line is
        // cut off; for "name = printer.lan." group 1 is "printer.lan". Only the first such line is
        // used.
        var pattern = Pattern.compile("name =\\s+(.+).");
        var m = pattern.matcher(result.get());
        if (!m.find()) {
            return null;
        }

        return m.group(1);
    }

    /**
     * Immutable ARP row whose hostname is null when arp printed "?" instead of a name.
     */
    static final class ArpTableEntry {
        private final String hostname;
        private final String address;
        private final String macAddress;

        public ArpTableEntry(String hostname, String address, String macAddress) {
            this.hostname = hostname;
            this.address = address;
            this.macAddress = macAddress;
        }

        public String getHostname() {
            return this.hostname;
        }

        public String getAddress() {
            return this.address;
        }

        public String getMacAddress() {
            return this.macAddress;
        }

        /**
         * Equal when hostname, address and MAC all match, where a null field equals only another
         * null.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof ArpTableEntry)) return false;
            final ArpTableEntry other = (ArpTableEntry) o;
            final Object this$hostname = this.hostname;
            final Object other$hostname = other.hostname;
            if (this$hostname == null ? other$hostname != null : !this$hostname.equals(other$hostname)) return false;
            final Object this$address = this.address;
            final Object other$address = other.address;
            if (this$address == null ? other$address != null : !this$address.equals(other$address)) return false;
            final Object this$macAddress = this.macAddress;
            final Object other$macAddress = other.macAddress;
            if (this$macAddress == null ? other$macAddress != null : !this$macAddress.equals(other$macAddress))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $hostname = this.hostname;
            result = result * PRIME + ($hostname == null ? 43 : $hostname.hashCode());
            final Object $address = this.address;
            result = result * PRIME + ($address == null ? 43 : $address.hashCode());
            final Object $macAddress = this.macAddress;
            result = result * PRIME + ($macAddress == null ? 43 : $macAddress.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "NetworkScanUnix.ArpTableEntry(hostname=" + this.hostname + ", address=" + this.address
                    + ", macAddress=" + this.macAddress + ")";
        }
    }
}
