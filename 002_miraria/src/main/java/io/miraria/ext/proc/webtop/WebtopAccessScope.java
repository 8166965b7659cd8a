/*
 * Defines access-scope variants that decide which container ports a webtop exposes, whether the
 * API server is offered and whether a mobile connect dialog opens. Callers pass two flags, API
 * server enabled and VPN in use, and each variant builds its port list from them. The Lombok and
 * Jackson annotations let each variant be deserialised through its builder and compared by value.
 * Each variant also has a static key string for its option name.
 */
package io.miraria.ext.proc.webtop;

import io.miraria.app.beacon.AppBeaconServer;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

public interface WebtopAccessScope {

    /**
     * Each implementation builds and returns a new mutable list, and the ports appear in the order
     * they were added.
     */
    List<WebtopPort> getPorts(boolean apiServerEnabled, boolean vpnEnabled);

    boolean supportsApiServer();

    boolean openMobileConnectDialog();

    @Jacksonized
    @Builder
    @EqualsAndHashCode
    @ToString
    final class WebBrowser implements WebtopAccessScope {

        public static String getOptionsNameKey() {
            return "webtopAccessWebBrowser";
        }

        @Override
        public List<WebtopPort> getPorts(boolean apiServerEnabled, boolean vpnEnabled) {
            var ports = new ArrayList<WebtopPort>();
            ports.add(new WebtopPort(3000, false, "HTTP-based display for tunneled connections"));
            ports.add(new WebtopPort(3001, true, "HTTPS-based display for outside connections"));
            // The API server port is added only when no VPN is in use. For example,
            // apiServerEnabled=true and vpnEnabled=true yields just ports 3000 and 3001.
            if (!vpnEnabled && apiServerEnabled) {
                ports.add(new WebtopPort(AppBeaconServer.DEFAULT_PORT, true, "API server"));
            }
            return ports;
        }

        @Override
        public boolean supportsApiServer() {
            return true;
        }

        @Override
        public boolean openMobileConnectDialog() {
            return false;
        }
    }

    @Jacksonized
    @Builder
    @EqualsAndHashCode
    @ToString
    final class MobileApp implements WebtopAccessScope {

        public static String getOptionsNameKey() {
            return "webtopAccessMobileApp";
        }

        @Override
        public List<WebtopPort> getPorts(boolean apiServerEnabled, boolean vpnEnabled) {
            var ports = new ArrayList<WebtopPort>();
            ports.add(new WebtopPort(3000, false, "HTTP-based display only for tunneled connections"));
            // With a VPN, only port 3000 is returned and the SSH port 21222 is left out.
            if (!vpnEnabled) {
                ports.add(new WebtopPort(21222, true, "SSH for mobile app via key-based auth"));
            }
            return ports;
        }

        @Override
        public boolean supportsApiServer() {
            // This matches getPorts, which ignores apiServerEnabled and never adds the API server
            // port.
            return false;
        }

        @Override
        public boolean openMobileConnectDialog() {
            return true;
        }
    }

    @Jacksonized
    @Builder
    @EqualsAndHashCode
    @ToString
    final class Both implements WebtopAccessScope {

        public static String getOptionsNameKey() {
            return "webtopAccessBoth";
        }

        @Override
        public List<WebtopPort> getPorts(boolean apiServerEnabled, boolean vpnEnabled) {
            var ports = new ArrayList<WebtopPort>();
            // Unlike the other two variants, every port here is built with the second argument set
            // to true.
            ports.add(new WebtopPort(3000, true, "HTTP-based display"));
            ports.add(new WebtopPort(3001, true, "HTTPS-based display"));
            if (!vpnEnabled) {
                ports.add(new WebtopPort(21222, true, "SSH for mobile app via key-based auth"));
                // The API server port needs both conditions, so vpnEnabled=false with
                // apiServerEnabled=false yields ports 3000, 3001 and 21222.
                if (apiServerEnabled) {
                    ports.add(new WebtopPort(AppBeaconServer.DEFAULT_PORT, true, "API server"));
                }
            }
            return ports;
        }

        @Override
        public boolean supportsApiServer() {
            return true;
        }

        @Override
        public boolean openMobileConnectDialog() {
            return true;
        }
    }
}
