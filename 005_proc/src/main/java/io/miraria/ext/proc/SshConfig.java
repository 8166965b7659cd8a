/*
 * Provides default logic for stores that reach their host through a gateway and may need a local
 * port-forwarding tunnel to it. A tunnel is used only when the gateway store is a
 * NetworkTunnelStore that requires a tunnel and is locally tunnelable, and the store agrees to
 * tunnel. The active session is kept in the internal cache under the key "tunnel". Starting and
 * stopping both lock on the store instance, and finalizing the store stops the tunnel.
 */
package io.miraria.ext.proc;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ExpandedLifecycleStore;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ShellSession;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HostHelper;
import io.miraria.ext.proc.tunnel.SshTunnelSession;

public interface SshConfig
        extends DataStore, ExpandedLifecycleStore, InternalCacheDataStore, NetworkTunnelStore, SingletonSessionStore<ShellSession> {

    /**
     * May return null. requiresLocalGatewayTunnel checks for that, while canTunnelToGatewayHost
     * does not and is reached only after it through short-circuit evaluation.
     */
    DataStoreEntryRef<ShellStore> getGateway();

    String getGatewayTunnelTargetIp();

    int getGatewayTunnelTargetPort();


    /**
     * Reports only that a session is cached, not whether it is still running.
     */
    default boolean isGatewayTunnelSessionActive() {
        var tunnel = getCache("tunnel", SshTunnelSession.class, null);
        if (tunnel != null) {
            return true;
        }

        return false;
    }

    default boolean usesGatewayTunnelSession() {
        if (requiresLocalGatewayTunnel() && canTunnelToGatewayHost() && shouldTunnelToGatewayHost()) {
            return true;
        }
        return false;
    }

    /**
     * Defaults to true; implementations can override it to refuse tunneling.
     */
    default boolean shouldTunnelToGatewayHost() {
        return true;
    }

    default boolean requiresLocalGatewayTunnel() {
        if (getGateway() != null && getGateway().getStore() instanceof NetworkTunnelStore n && n.requiresTunnel()) {
            return true;
        }
        return false;
    }

    default boolean canTunnelToGatewayHost() {
        var gw = getGateway().getStore();
        if (gw instanceof NetworkTunnelStore n && n.isLocallyTunnelable()) {
            return true;
        }
        return false;
    }

    default void startGatewayTunnelIfNeeded() throws Exception {
        if (!usesGatewayTunnelSession()) {
            return;
        }

        synchronized (this) {
            var tunnel = getCache("tunnel", SshTunnelSession.class, null);
            var ip = getGatewayTunnelTargetIp();
            if (tunnel != null) {
                var remoteAddress = tunnel.getRemoteAddress();
                var sameIp = remoteAddress != null && remoteAddress.equals(ip);
                // The running state is refreshed before isRunning is read, so a dead tunnel is
                // detected and replaced.
                tunnel.getShellControl().refreshRunningState();
                if (!sameIp || !tunnel.isRunning()) {
                    // The same lock is already held here, and Java monitors are reentrant, so this
                    // nested lock does not block.
                    stopGatewayTunnelIfNeeded();
                    tunnel = null;
                }
            }

            if (tunnel == null) {
                var localPort = HostHelper.findRandomOpenPortOnAllLocalInterfaces();
                // The cast relies on usesGatewayTunnelSession having matched the gateway store as
                // a NetworkTunnelStore.
                var session = ((NetworkTunnelStore) getGateway().getStore())
                        .createTunnelSession(localPort, getGatewayTunnelTargetPort(), ip);
                session.start();
                // The session is cached only after start returns; if start throws, no tunnel is
                // recorded.
                setCache("tunnel", session);
            }
        }
    }

    default int getLocalGatewayTunnelPort() {
        var session = getCache("tunnel", SshTunnelSession.class, null);
        // Returns -1 when no tunnel session is cached.
        return session == null ? -1 : session.getLocalPort();
    }

    default void stopGatewayTunnelIfNeeded() {
        synchronized (this) {
            var oldTunnel = getCache("tunnel", SshTunnelSession.class, null);
            if (oldTunnel != null) {
                // The cache is cleared before stop, so a failing stop still leaves no stale
                // session.
                setCache("tunnel", null);
                oldTunnel.stop();
            }
        }
    }

    @Override
    default void finalizeStore() throws Exception {
        try {
            SingletonSessionStore.super.finalizeStore();
        } finally {
            // Runs in finally, so the tunnel is stopped even when the superclass finalization
            // throws.
            stopGatewayTunnelIfNeeded();
        }
    }
}
