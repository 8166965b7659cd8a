/*
 * Lets a store reach its target through a tunnel opened via a gateway store, keeping at most one
 * tunnel session in the store's cache under the key "tunnel". Callers check
 * usesGatewayTunnelSession, then startGatewayTunnelIfNeeded opens or replaces the session,
 * getLocalGatewayTunnelPort reports its local port, and stopGatewayTunnelIfNeeded or finalizeStore
 * clears the cache entry and stops the session. Start and stop both synchronize on the store
 * instance, so they cannot interleave on the cached entry.
 */
package io.miraria.ext.proc;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ExpandedLifecycleStore;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HostHelper;
import io.miraria.ext.base.host.HostAddressGatewayStore;
import io.miraria.ext.proc.tunnel.SshTunnelSession;

import lombok.SneakyThrows;

public interface ProcessStoreMarker
        extends DataStore, ExpandedLifecycleStore, InternalCacheDataStore, HostAddressGatewayStore {

    @Override
    DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway();

    String getGatewayTunnelTargetIp();

    int getGatewayTunnelTargetPort();

    /**
     * True whenever a session is cached, even if that session has since died.
     */
    default boolean isGatewayTunnelSessionActive() {
        return getCache("tunnel", SshTunnelSession.class, null) != null;
    }

    /**
     * Short-circuit order matters: canTunnelToGatewayHost reads the gateway without a null check,
     * so it must only run after requiresLocalGatewayTunnel has confirmed a gateway exists.
     */
    default boolean usesGatewayTunnelSession() {
        return requiresLocalGatewayTunnel() && canTunnelToGatewayHost() && shouldTunnelToGatewayHost();
    }

    /**
     * Implementers can override this to return false and opt out of tunneling.
     */
    default boolean shouldTunnelToGatewayHost() {
        return true;
    }

    default boolean requiresLocalGatewayTunnel() {
        // With no gateway, or a gateway whose store is not a NetworkTunnelStore, no tunnel is
        // needed.
        if (getTunnelGateway() == null) {
            return false;
        }

        var store = getTunnelGateway().getStore();
        if (!(store instanceof NetworkTunnelStore t)) {
            return false;
        }

        return t.requiresTunnel();
    }

    default boolean canTunnelToGatewayHost() {
        var store = getTunnelGateway().getStore();
        if (!(store instanceof NetworkTunnelStore t)) {
            return false;
        }

        return t.isLocallyTunnelable();
    }

    @SneakyThrows
    default void startGatewayTunnelIfNeeded() {
        if (!usesGatewayTunnelSession()) {
            return;
        }

        synchronized (this) {
            var existingTunnel = getCache("tunnel", SshTunnelSession.class, null);
            var ip = getGatewayTunnelTargetIp();
            Integer localPort = null;
            if (existingTunnel != null) {
                // A cached session is kept only if it targets the current IP and still passes the
                // alive check after its shell state is refreshed; otherwise it is stopped and
                // replaced.
                var sameAddress = existingTunnel.getRemoteAddress() != null && existingTunnel.getRemoteAddress().equals(ip);
                existingTunnel.getShellControl().refreshRunningState();
                if (!sameAddress || !existingTunnel.checkAliveQuiet()) {
                    // Reuse the previous local port when replacing a stale tunnel
                    localPort = existingTunnel.getLocalPort();
                    stopGatewayTunnelIfNeeded();
                    existingTunnel = null;
                }
            }

            if (existingTunnel == null) {
                // A replacement reuses the old local port, so that port stays the same across
                // restarts; a first start picks a random open port.
                int openPort = localPort != null ? localPort : HostHelper.findRandomOpenPortOnAllLocalInterfaces();
                NetworkTunnelSession tunnel = getTunnelGateway()
                        .getStore()
                        .createTunnelSession(
                                openPort,
                                getGatewayTunnelTargetPort(),
                                ip);
                tunnel.start();
                // The session is cached only after start returns, so a failed start leaves no
                // entry behind.
                setCache("tunnel", tunnel);
            }
        }
    }

    default int getLocalGatewayTunnelPort() {
        SshTunnelSession t = getCache("tunnel", SshTunnelSession.class, null);
        // -1 means no session is cached.
        return t == null ? -1 : t.getLocalPort();
    }

    default void stopGatewayTunnelIfNeeded() {
        synchronized (this) {
            SshTunnelSession t = getCache("tunnel", SshTunnelSession.class, null);
            if (t != null) {
                // The entry is cleared before stopping, so unsynchronized readers see no session
                // while shutdown runs.
                setCache("tunnel", null);
                t.stop();
            }
        }
    }

    @Override
    default void finalizeStore() {
        stopGatewayTunnelIfNeeded();
    }
}
