/*
 * Describes an RDP target as data: either a manually entered host or a reference to another host
 * entry, plus a tunnel gateway, port, identity and extra RDP options. When a gateway applies,
 * newSession opens a tunnel from a random local port to the target port. While that session
 * exists, getEffectiveHost and getEffectivePort return localhost and the tunnel's local port.
 * retrieveConfig builds the final RDP settings from those effective values, so the client goes
 * through the tunnel whenever one is running. The store can also be moved under an abstract host
 * parent, which then supplies its address.
 */
package io.miraria.ext.proc.rdp;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.UserScopeStore;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HostHelper;
import io.miraria.app.util.RdpConfig;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.host.AbstractHostStore;
import io.miraria.ext.base.host.AbstractHostTransformStore;
import io.miraria.ext.base.host.HostAddressGatewayStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.LinkedHashMap;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("rdpSimple")
@SuperBuilder(toBuilder = true)
@Jacksonized
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RdpDirectStore extends RdpStore
        implements SingletonSessionStore<NetworkTunnelSession>,
                UserScopeStore,
                DesktopBaseStore,
                AbstractHostTransformStore {

    /**
     * When set, the host address comes from this referenced store and the host field is not read
     * by newSession or getEffectiveHost.
     */
    DataStoreEntryRef<HostAddressGatewayStore> associatedHost;
    String host;
    DataStoreEntryRef<NetworkTunnelStore> gateway;
    Integer port;
    String domain;
    String additionalOptions;
    IdentityValue identity;

    @Override
    public final NetworkTunnelSession newSession() {
        // Goes through getGateway, so a tunnel gateway on the associated host takes precedence
        // over the gateway field; with no gateway at all, no session is created and null is
        // returned.
        var proxy = getGateway();
        if (proxy == null) {
            return null;
        }

        // This local port is the entry side of the tunnel; getEffectivePort later reads it back
        // from the session.
        var localPort = HostHelper.findRandomOpenPortOnAllLocalInterfaces();
        var targetHost = associatedHost != null
                ? associatedHost.<HostAddressGatewayStore>getStore().getHostAddress().get()
                : host;
        return proxy.getStore().createTunnelSession(localPort, port, targetHost);
    }

    @Override
    public final Class<?> getSessionClass() {
        return NetworkTunnelSession.class;
    }

    public final String getEffectiveHost() {
        // While a tunnel session exists, RDP has to connect to the local end of the tunnel instead
        // of the remote address.
        var session = getSession();
        if (session != null) {
            return "localhost";
        }

        if (associatedHost != null) {
            var store = associatedHost.<HostAddressGatewayStore>getStore();
            return store.getHostAddress().get();
        }

        return host;
    }

    public final int getEffectivePort() {
        var session = getSession();
        if (session != null) {
            return session.getLocalPort();
        }

        return port;
    }

    @Override
    public final boolean isPerUser() {
        return (identity != null && identity.isPerUser());
    }

    public final DataStoreEntryRef<NetworkTunnelStore> getGateway() {
        // For example, an associated host with its own tunnel gateway overrides the gateway field,
        // while an associated host without one falls back to the gateway field.
        if (associatedHost != null && associatedHost.<HostAddressGatewayStore>getStore().getTunnelGateway() != null) {
            return associatedHost.<HostAddressGatewayStore>getStore().getTunnelGateway();
        }

        return gateway;
    }

    @Override
    public final void checkComplete() throws Throwable {
        // A referenced host entry must be complete itself; otherwise a manual host is required.
        if (associatedHost != null) {
            associatedHost.checkComplete();
        } else {
            Validators.nonNull(host);
        }

        Validators.nonNull(port);
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();

        // Parsing here only serves validation, so malformed options fail at this check instead of
        // at launch.
        RdpConfig.parseContent(additionalOptions);
    }

    @Override
    protected final SecretRetrievalStrategy getPassword() {
        return identity != null ? identity.unwrap().getPassword() : null;
    }

    @Override
    @SneakyThrows
    protected final RdpConfig retrieveConfig() {
        // For example, a tunnel on local port 51000 yields "localhost:51000"; with no session,
        // host "srv" and port 3389 yield "srv:3389".
        var connection = getEffectiveHost() + ":" + getEffectivePort();
        var base = RdpConfig.parseContent(additionalOptions);
        var map = new LinkedHashMap<>(base.getContent());
        // putFirst overrides any "full address" or "username" key from additionalOptions and moves
        // it to the front; because username is inserted last, it ends up first, followed by full
        // address.
        map.putFirst("full address", new RdpConfig.TypedValue("s", connection));
        map.putFirst("username", new RdpConfig.TypedValue("s", identity.unwrap().getUsername().retrieveUsername()));
        return new RdpConfig(map);
    }

    @Override
    protected final String getDisplayName() {
        return getSelfEntry().getName();
    }

    @Override
    public final boolean supportsDesktopAccess() {
        return true;
    }

    @Override
    public boolean canConvertToAbstractHost() {
        // Only a manually entered host can be turned into a new abstract host; a store already
        // tied to a host entry cannot.
        return associatedHost == null;
    }

    @Override
    public AbstractHostStore createAbstractHostStore() {
        return AbstractHostStore.builder().host(host).gateway(gateway).build();
    }

    @Override
    public AbstractHostTransformStore withNewParent(DataStoreEntryRef<AbstractHostStore> abstractHostStoreRef) {
        // Host and gateway are cleared so that the new parent reference is the only source of the
        // address and gateway.
        return toBuilder().host(null).gateway(null).associatedHost(abstractHostStoreRef.asNeeded()).build();
    }
}
