/*
 * Base for a network service reached through a host entry. It holds the host, the remote port, an
 * optional protocol and a flag that forces tunnelling to localhost. newSession opens a tunnel from
 * a free local port to the remote port only when requiresTunnel says one is needed.
 * getOpenTargetUrl points at the local end of a running session, or otherwise directly at the
 * target address.
 */
package io.miraria.ext.base.service;

import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.HostAddressStore;
import io.miraria.app.util.HostHelper;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public abstract class AbstractServiceStore implements SingletonSessionStore<NetworkTunnelSession> {

    private final DataStoreEntryRef<NetworkTunnelStore> host;
    private final Integer remotePort;
    private final ServiceProtocolType serviceProtocolType;
    private final Boolean tunnelToLocalhost;

    protected AbstractServiceStore(
            DataStoreEntryRef<NetworkTunnelStore> host,
            Integer remotePort,
            ServiceProtocolType serviceProtocolType,
            Boolean tunnelToLocalhost) {
        this.host = host;
        this.remotePort = remotePort;
        this.serviceProtocolType = serviceProtocolType;
        this.tunnelToLocalhost = tunnelToLocalhost;
    }

    @Override
    public void checkComplete() throws Throwable {
        // The host is checked, including its own completeness, before the port, so the first
        // missing part is the one reported.
        if (host == null) {
            throw new ValidationException("Host is not set");
        }
        host.checkComplete();
        if (remotePort == null) {
            throw new ValidationException("Port is not set");
        }
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return host != null ? List.of(host) : List.of();
    }

    /**
     * Forcing localhost always tunnels. Otherwise a host without an address store, or one whose
     * store reports that it requires a tunnel, needs one. The host must be non-null here.
     */
    public boolean requiresTunnel() {
        if (Boolean.TRUE.equals(tunnelToLocalhost)) {
            return true;
        }

        return !(host.getStore() instanceof HostAddressStore) || host.getStore().requiresTunnel();
    }

    private String getTargetAddress() {
        // Only without the localhost flag, and only for a host with an address store, is the
        // host's own address targeted. Every other case targets localhost.
        if (!Boolean.TRUE.equals(tunnelToLocalhost) && host.getStore() instanceof HostAddressStore h) {
            return h.getHostAddress().get();
        }
        return "localhost";
    }

    @Override
    public NetworkTunnelSession newSession() throws Exception {
        if (!requiresTunnel()) {
            // Returns null instead of a session when the service is reachable without a tunnel.
            return null;
        }

        // A random free port on all local interfaces becomes the local end of the tunnel.
        var localPort = HostHelper.findRandomOpenPortOnAllLocalInterfaces();
        return host.getStore().createTunnelSession(localPort, remotePort, getTargetAddress());
    }

    @Override
    public Class<?> getSessionClass() {
        return NetworkTunnelSession.class;
    }

    public String getOpenTargetUrl() {
        // A missing protocol is treated as Undefined, which formats a plain host:port string.
        var protocol = serviceProtocolType != null ? serviceProtocolType : ServiceProtocolType.Undefined.builder().build();
        var session = getSession();
        if (session != null && session.isRunning()) {
            return protocol.formatUrl("localhost", session.getLocalPort());
        }
        return protocol.formatUrl(getTargetAddress(), remotePort);
    }
}
