/*
 * Tells whether a host string points at this machine or at a local network. Names are judged by
 * text rules and literal IP addresses by InetAddress classification. It also finds a free local
 * port.
 */
package io.miraria.app.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Locale;

public final class HostHelper {

    private HostHelper() {}

    public static int findRandomOpenPortOnAllLocalInterfaces() {
        // Port 0 lets the system assign a free port. The socket is closed on return, so the port
        // is only known to have been free at that moment.
        try (var socket = new ServerSocket(0)) {
            socket.setReuseAddress(true);
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean isLocalhost(String host) {
        if (host == null) {
            return false;
        }

        // Brackets from IPv6 URLs are removed first, so [::1] and ::1 are treated alike.
        var h = stripBrackets(host.strip()).toLowerCase(Locale.ROOT);
        if (h.equals("localhost") || h.endsWith(".localhost")) {
            return true;
        }

        if (h.equals("::1") || h.equals("0:0:0:0:0:0:0:1") || h.startsWith("127.")) {
            return true;
        }

        return false;
    }

    public static boolean isLocalNetworkAddress(String host) {
        if (host == null || host.isBlank()) {
            return false;
        }

        if (isLocalhost(host)) {
            return true;
        }

        var h = stripBrackets(host.strip()).toLowerCase(Locale.ROOT);
        if (h.endsWith(".local") || h.endsWith(".lan") || h.endsWith(".home.arpa")) {
            return true;
        }

        // Names are never resolved, so a host name without one of the suffixes above counts as not
        // local.
        if (!isLiteralAddress(h)) {
            return false;
        }

        try {
            // A literal address is parsed without any name lookup
            var address = InetAddress.getByName(h);
            // Site-local covers 10/8, 172.16/12 and 192.168/16, link-local covers 169.254/16 and
            // fe80::/10, and fc or fd prefixes cover IPv6 unique local addresses.
            return address.isLoopbackAddress()
                    || address.isSiteLocalAddress()
                    || address.isLinkLocalAddress()
                    || isUniqueLocalIpv6(h);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isLiteralAddress(String h) {
        return h.matches("\\d{1,3}(\\.\\d{1,3}){3}") || (h.contains(":") && h.matches("[0-9a-f:.%\\w]+"));
    }

    private static boolean isUniqueLocalIpv6(String h) {
        return h.contains(":") && (h.startsWith("fc") || h.startsWith("fd"));
    }

    private static String stripBrackets(String h) {
        if (h.startsWith("[") && h.endsWith("]")) {
            return h.substring(1, h.length() - 1);
        }
        return h;
    }
}
