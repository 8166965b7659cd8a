/*
 * Direct RDP connection entry, stored as JSON under type name "rdpSimple". Its target is either a
 * literal host or a linked host-address entry, with an optional gateway that is a network tunnel
 * or an RDP gateway. When a tunnel gateway applies, newSession opens a tunnel to the target on a
 * random local port. While that session is active, queryEffectiveHost and queryEffectivePort
 * return localhost and the local port, so the base class launch connects through the tunnel.
 * Credentials come from the identity value, and extra settings come from the parsed
 * additionalOptions text.
 */
package io.miraria.ext.proc.rdp;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.AccessScopeDependencyStore;
import io.miraria.app.ext.DataStore;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.EncryptionStore;
import io.miraria.app.store.HostAddressStore;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.util.HostHelper;
import io.miraria.app.util.RdpConfig;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.host.AbstractHostStore;
import io.miraria.ext.base.host.AbstractHostTransformStore;
import io.miraria.ext.base.host.HostAddressGatewayStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.LinkedHashMap;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("rdpSimple")
@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class RdpDirectStore extends RdpBaseStore
        implements AccessScopeDependencyStore,
        EncryptionStore,
        SingletonSessionStore<NetworkTunnelSession>,
        DesktopBaseStore,
        AbstractHostTransformStore {

    /**
     * When set, this linked entry supplies the address and takes precedence over host.
     */
    private final DataStoreEntryRef<HostAddressStore> associatedHost;

    private final String host;

    /**
     * May refer to a NetworkTunnelStore, used as a tunnel, or an RdpGatewayStore, passed to the
     * RDP client, as checkComplete allows.
     */
    private final DataStoreEntryRef<DataStore> gateway;

    private final Integer port;

    private final String domain;

    private final String additionalOptions;

    private final IdentityValue identity;

    @Override
    public final DataStore withUpdatedPrincipals() {
        // Only the identity is refreshed; toBuilder carries every other field over unchanged.
        return toBuilder()
                .identity(identity != null ? identity.withUpdatedPrincipals() : null)
                .build();
    }

    @Override
    public final List<DataStoreEntryRef<?>> getDependencies() {
        // Absent references are passed as null along with any identity dependencies.
        return DataStoreDependencies.of(
                associatedHost,
                gateway,
                identity != null ? identity.getDependencies() : null
        );
    }

    @Override
    public final NetworkTunnelSession newSession() {
        var effectiveGateway = getEffectiveNetworkGateway();
        // No tunnel gateway means no session, so connections go straight to the host and port.
        if (effectiveGateway == null) {
            return null;
        }
        // The tunnel forwards this free local port to the configured port on the effective target
        // host.
        var localPort = HostHelper.findRandomOpenPortOnAllLocalInterfaces();
        return effectiveGateway.getStore().createTunnelSession(localPort, port, queryEffectiveHost());
    }

    @Override
    public final Class<?> getSessionClass() {
        return NetworkTunnelSession.class;
    }

    @Override
    @SneakyThrows
    public final String queryEffectiveHost() {
        // An active tunnel session forwards the connection through a local port
        var session = getSession();
        if (session != null) {
            return "localhost";
        }

        // The linked host's address is refreshed before it is read, so a changed address is picked
        // up at each query.
        if (associatedHost != null) {
            associatedHost.getStore().refreshHostAddressOrThrow();
            return associatedHost.getStore().getHostAddress().get();
        }

        return host;
    }

    @Override
    public final int queryEffectivePort() {
        var session = getSession();
        if (session != null) {
            return session.getLocalPort();
        }

        return port;
    }

    public final DataStoreEntryRef<NetworkTunnelStore> getEffectiveNetworkGateway() {
        // The linked host's tunnel gateway wins. The own gateway counts only if it is a tunnel; an
        // RDP gateway yields null here and is handled by getRdpGateway instead.
        if (associatedHost != null) {
            var hostStore = associatedHost.getStore();
            if (hostStore instanceof HostAddressGatewayStore g && g.getTunnelGateway() != null) {
                return g.getTunnelGateway();
            }
        }

        if (gateway != null && gateway.getStore() instanceof NetworkTunnelStore) {
            return gateway.asNeeded();
        }

        return null;
    }

    @Override
    public final void checkComplete() throws Throwable {
        // A complete entry needs either a literal host or a linked entry of HostAddressStore type,
        // plus a port and an identity with user and password.
        if (associatedHost == null) {
            Validators.nonNull(host);
        } else {
            Validators.isType(associatedHost, HostAddressStore.class);
        }

        Validators.nonNull(port);
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();

        // Parsing additionalOptions here checks that it parses before use; the result is
        // discarded.
        RdpConfig.parseContent(additionalOptions);

        if (gateway != null) {
            Validators.isAnyType(gateway, NetworkTunnelStore.class, RdpGatewayStore.class);
            gateway.checkComplete();
        }
    }

    @Override
    protected final SecretRetrievalStrategy getPassword() {
        return identity != null ? identity.unwrap().getPassword() : null;
    }

    @Override
    @SneakyThrows
    public final String queryUsername() {
        return identity.unwrap().getUsername().retrieveUsername();
    }

    @Override
    protected final RdpConfig queryAdditionalConfig() {
        // The parsed entries are copied into a LinkedHashMap, which keeps their parsed order in a
        // new map.
        var parsed = RdpConfig.parseContent(additionalOptions);
        var list = new LinkedHashMap<>(parsed.getContent());
        return new RdpConfig(list);
    }

    @Override
    protected final String getDisplayName() {
        return getSelfEntry().getName();
    }

    @Override
    protected final RdpGatewayStore getRdpGateway() {
        // Returns the store only when the gateway is an RdpGatewayStore; a tunnel gateway yields
        // null, so no license check or gateway config applies.
        return gateway != null && gateway.getStore() instanceof RdpGatewayStore r ? r : null;
    }

    @Override
    public final boolean supportsDesktopAccess() {
        return true;
    }

    @Override
    public final boolean canConvertToAbstractHost() {
        // Conversion is allowed only without a linked host and with no gateway or a tunnel
        // gateway, since the abstract host built below keeps just host and gateway.
        return associatedHost == null && (gateway == null || gateway.getStore() instanceof NetworkTunnelStore);
    }

    @Override
    public final AbstractHostStore createAbstractHostStore() {
        return AbstractHostStore.builder().host(host).gateway(gateway != null ? gateway.asNeeded() : null).build();
    }

    @Override
    public final AbstractHostTransformStore withNewParent(DataStoreEntryRef<AbstractHostStore> newParent) {
        // Host and gateway are cleared and the new parent becomes associatedHost, so the address
        // and any tunnel gateway then come from the parent.
        return toBuilder().host(null).gateway(null).associatedHost(newParent.asNeeded()).build();
    }
}
