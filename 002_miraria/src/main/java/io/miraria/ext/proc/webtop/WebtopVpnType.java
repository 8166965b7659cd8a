/*
 * Defines the VPN backends a webtop can use, Tailscale and Netbird, behind one interface.
 * ofOptionsName maps an option string to a new instance and returns empty for anything else, while
 * getTypeClasses lists both implementations. Each type reports whether it needs TUN/TAP devices,
 * supplies a default mobile-connect host configuration from a single string, and runs startup
 * checks on the local shell. Only Tailscale can report a VPN host id, which it reads from the
 * tailscale installation reachable through a given parent shell.
 */
package io.miraria.ext.proc.webtop;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.util.Checkable;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.proc.netbird.NetbirdCommandView;
import io.miraria.ext.proc.tailscale.TailscaleCommand;
import io.miraria.ext.proc.tailscale.TailscaleDeviceState;

import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

public interface WebtopVpnType extends Checkable {

    boolean requiresTunTapDevices();

    String getVpnId();

    WebtopMobileConnect.HostConfiguration getDefaultHostConfiguration(String address);

    void onStartup();

    Optional<String> determineVpnHostId(ShellControl parent);

    /**
     * Matching is exact and case-sensitive, so "Tailscale" or "" returns empty.
     */
    static Optional<WebtopVpnType> ofOptionsName(String optionsName) {
        if ("tailscale".equals(optionsName)) {
            return Optional.of(new Tailscale());
        }

        if ("netbird".equals(optionsName)) {
            return Optional.of(new Netbird());
        }

        return Optional.empty();
    }

    static List<Class<?>> getTypeClasses() {
        return List.of(Tailscale.class, Netbird.class);
    }

    @Jacksonized
    @Builder
    @EqualsAndHashCode
    @ToString
    final class Tailscale implements WebtopVpnType {

        /**
         * Same string as getVpnId and the key accepted by ofOptionsName.
         */
        public static String getOptionsNameKey() {
            return "tailscale";
        }

        @Override
        public boolean requiresTunTapDevices() {
            return false;
        }

        @Override
        public String getVpnId() {
            return "tailscale";
        }

        @Override
        public WebtopMobileConnect.HostConfiguration getDefaultHostConfiguration(String id) {
            return WebtopMobileConnect.HostConfiguration.Tailscale.builder()
                    .deviceName(id)
                    .build();
        }

        @Override
        @SneakyThrows
        public void onStartup() {
            var tailscale = new TailscaleCommand(LocalShell.getShell());
            // A logged-out session only triggers a login; the tun device and host checks below
            // then do not run during this startup.
            if (tailscale.isLoggedOut()) {
                tailscale.login();
            } else {
                // `test -e /dev/net/tun` exits zero only when the device node exists, which
                // executeAndCheck turns into true.
                var tun = LocalShell.getShell()
                        .command(CommandBuilder.of().add("test", "-e").addFile("/dev/net/tun"))
                        .executeAndCheck();
                // Without a tun device the container's connection depends on the host's session,
                // checked only when MIRARIA_VPN_HOST is set; when it is unset no check is made.
                if (!tun) {
                    var configuredVpnHostId = System.getenv("MIRARIA_VPN_HOST");
                    if (configuredVpnHostId != null) {
                        // The peer whose store id equals the configured host id is searched for;
                        // the first match is used.
                        var peers = tailscale.listPeers(null);
                        var connectedPeer = peers.stream()
                                .filter(peer -> peer.getStore().getId().equals(configuredVpnHostId))
                                .findFirst();
                        if (connectedPeer.isEmpty()) {
                            throw ErrorEventFactory.expected(new IllegalStateException(
                                    "Tailscale session is not connected on container host system " + configuredVpnHostId));
                        }

                        // The persistent state is read as TailscaleDeviceState, and a null online
                        // value counts as offline.
                        var online = ((TailscaleDeviceState)
                                        connectedPeer.get().get().getStorePersistentState())
                                .getOnline();
                        if (online == null || !online) {
                            throw ErrorEventFactory.expected(new IllegalStateException(
                                    "Tailscale session is not online on container host system " + configuredVpnHostId));
                        }
                    }
                }
            }
        }

        @Override
        @SneakyThrows
        public Optional<String> determineVpnHostId(ShellControl parent) {
            // The store is looked up only to name the host in error messages; it is null when the
            // parent shell has no source store id.
            var store = parent.getSourceStoreId()
                    .map(id -> DataStorage.get().getStoreEntry(id))
                    .orElse(null);
            // Two checks run in order: findProgram must locate tailscale, and isInPathOrThrow then
            // requires it on the PATH.
            if (parent.view().findProgram("tailscale").isEmpty()) {
                throw ErrorEventFactory.expected(
                        new IllegalStateException("Tailscale is not installed" + (store != null ? " on host system " + store.getName() : "")));
            }

            CommandSupport.isInPathOrThrow(parent, "tailscale");

            var tailscale = new TailscaleCommand(parent);
            if (tailscale.isLoggedOut()) {
                throw ErrorEventFactory.expected(
                        new IllegalStateException("Tailscale is not connected" + (store != null ? " on host system " + store.getName() : "")));
            }
            // The returned id is the parent system's own Tailscale identity, never empty once the
            // checks pass.
            return Optional.of(tailscale.getSelfId());
        }

        @Override
        public void checkComplete() {}
    }

    @Jacksonized
    @Builder
    @EqualsAndHashCode
    @ToString
    public final class Netbird implements WebtopVpnType {

        public static String getOptionsNameKey() {
            return "netbird";
        }

        @Override
        public boolean requiresTunTapDevices() {
            // Unlike Tailscale, Netbird always reports that it needs TUN/TAP devices.
            return true;
        }

        @Override
        public WebtopMobileConnect.HostConfiguration getDefaultHostConfiguration(String address) {
            // The given string is used as the Netbird peer address.
            return WebtopMobileConnect.HostConfiguration.Netbird.builder()
                    .peerAddress(address)
                    .build();
        }

        @Override
        public String getVpnId() {
            return "netbird";
        }

        @Override
        public void checkComplete() {}

        @Override
        @SneakyThrows
        public void onStartup() {
            var s = LocalShell.getShell();
            var nb = new NetbirdCommandView(s);
            // The tun check runs whether or not a login was needed, unlike the Tailscale path.
            if (nb.needsLogin()) {
                nb.login();
            }

            var tun = s.command(CommandBuilder.of().add("test", "-e").addFile("/dev/net/tun"))
                    .executeAndCheck();
            if (!tun) {
                // A missing tun device does not fail startup; it only opens the related
                // documentation link.
                DocumentationLink.WEBTOP_TUN.open();
            }
        }

        @Override
        public Optional<String> determineVpnHostId(ShellControl parent) {
            // Netbird never provides a host id, so callers always get empty here.
            return Optional.empty();
        }
    }
}
