/*
 * Lists the hosts in the ARP cache of a Windows shell by running "arp -a". Only rows shaped like
 * an address, a dash-separated MAC and a type are kept. Broadcast rows are dropped and duplicates
 * removed, and an empty list comes back when arp is missing.
 */
package io.miraria.ext.proc.network;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NetworkScanWindows {

    static List<WindowsArpTableEntry> listArpEntries(ShellControl cc) throws Exception {
        var arpPresent = cc.view().findProgram("arp").isPresent();
        if (!arpPresent) {
            return List.of();
        }

        var lines = cc.command(CommandBuilder.of().add("arp", "-a")).readStdoutOrThrow();
        var pattern = Pattern.compile("^\\s+([\\d.]+)\\s+([a-zA-Z0-9-]+)\\s+(\\w+)\\s+$");

        // distinct() relies on the field-wise equals below, so a row listed identically under
        // several interfaces appears once, but rows differing only in type stay separate.
        return lines.lines()
                .map(s -> {
                    Matcher matcher = pattern.matcher(s);
                    if (matcher.matches()) {
                        return new WindowsArpTableEntry(matcher.group(1), matcher.group(2), matcher.group(3));
                    } else {
                        return null;
                    }
                })
                .filter(arpTableEntry -> arpTableEntry != null)
                // Skip broadcast entries
                .filter(arpTableEntry -> !arpTableEntry.getMacAddress().equals("ff-ff-ff-ff-ff-ff"))
                .distinct()
                .toList();
    }

    /**
     * Immutable ARP row. The type has no getter and only takes part in equals, hashCode and
     * toString.
     */
    static final class WindowsArpTableEntry {
        private final String ip;
        private final String macAddress;
        private final String type;

        public WindowsArpTableEntry(String ip, String macAddress, String type) {
            this.ip = ip;
            this.macAddress = macAddress;
            this.type = type;
        }

        public String getIp() {
            return this.ip;
        }

        public String getMacAddress() {
            return this.macAddress;
        }

        /**
         * Equal when ip, MAC and type all match, which is what lets distinct() remove repeated
         * rows.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof WindowsArpTableEntry)) return false;
            final WindowsArpTableEntry other = (WindowsArpTableEntry) o;
            final Object this$ip = this.ip;
            final Object other$ip = other.ip;
            if (this$ip == null ? other$ip != null : !this$ip.equals(other$ip)) return false;
            final Object this$macAddress = this.macAddress;
            final Object other$macAddress = other.macAddress;
            if (this$macAddress == null ? other$macAddress != null : !this$macAddress.equals(other$macAddress))
                return false;
            final Object this$type = this.type;
            final Object other$type = other.type;
            if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $ip = this.ip;
            result = result * PRIME + ($ip == null ? 43 : $ip.hashCode());
            final Object $macAddress = this.macAddress;
            result = result * PRIME + ($macAddress == null ? 43 : $macAddress.hashCode());
            final Object $type = this.type;
            result = result * PRIME + ($type == null ? 43 : $type.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "NetworkScanWindows.ArpTableEntry(ip=" + this.ip + ", macAddress=" + this.macAddress + ", type="
                    + this.type + ")";
        }
    }
}
