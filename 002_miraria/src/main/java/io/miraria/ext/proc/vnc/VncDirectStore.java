/*
 * Describes one VNC target as a value object built through builders. The target is either a
 * manually typed host or a reference to another host-address entry, plus a port, an optional
 * gateway and an identity. When a gateway applies, newSession forwards a random local port to the
 * target port. While that session exists, getEffectiveHost and getEffectivePort return localhost
 * and the local port; otherwise they resolve the associated host's address or the manual host.
 * createAbstractHostStore and withNewParent move the manual host and gateway into a separate host
 * entry that this store then references.
 */
package io.miraria.ext.proc.vnc;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.BrowserStoreSessionTab;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.AccessScopeDependencyStore;
import io.miraria.app.ext.DataStore;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.EncryptionStore;
import io.miraria.app.store.HostAddressStore;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.util.HostHelper;
import io.miraria.app.util.Validators;
import io.miraria.app.vnc.VncBaseStore;
import io.miraria.ext.base.host.AbstractHostStore;
import io.miraria.ext.base.host.AbstractHostTransformStore;
import io.miraria.ext.base.host.HostAddressGatewayStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("vncDirect")
@SuperBuilder(toBuilder = true)
@Jacksonized
@Value
public class VncDirectStore
        implements AccessScopeDependencyStore,
                DataStore,
                EncryptionStore,
                SelfReferentialStore,
                SingletonSessionStore<NetworkTunnelSession>,
                VncBaseStore,
                AbstractHostTransformStore {

    /**
     * When set, this entry supplies the address in place of host, may supply its own tunnel
     * gateway, and stops canConvertToAbstractHost from offering a conversion.
     */
    DataStoreEntryRef<HostAddressStore> associatedHost;
    /**
     * Fallback gateway: getEffectiveGateway only returns it when the associated host does not
     * bring a tunnel gateway of its own.
     */
    DataStoreEntryRef<NetworkTunnelStore> gateway;
    String host;
    /**
     * Remote VNC port; a tunnel session also uses it as the remote end of the forward.
     */
    Integer port;
    IdentityValue identity;

    /**
     * Returns a copy where only the identity's principals are refreshed; a null identity stays
     * null.
     */
    @Override
    public DataStore withUpdatedPrincipals() {
        return toBuilder()
                .identity(identity != null ? identity.withUpdatedPrincipals() : null)
                .build();
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        // Combines both entry references with the identity's own dependencies, passing null for
        // whatever is absent.
        return DataStoreDependencies.of(associatedHost, gateway, identity != null ? identity.getDependencies() : null);
    }

    @Override
    @SneakyThrows
    public NetworkTunnelSession newSession() {
        // No effective gateway means no tunnel, so null is returned and the target is reached
        // directly.
        var effectiveGateway = getEffectiveGateway();
        if (effectiveGateway == null) {
            return null;
        }

        // The free local port becomes the tunnel's local end and later the port reported by
        // getEffectivePort.
        var newLocalPort = HostHelper.findRandomOpenPortOnAllLocalInterfaces();
        return effectiveGateway.getStore().createTunnelSession(newLocalPort, port, getEffectiveHost());
    }

    @Override
    public Class<?> getSessionClass() {
        return NetworkTunnelSession.class;
    }

    @Override
    public void stopSessionIfNeeded() throws Exception {
        // Closes every tab in the default browser model whose entry is this store's own entry
        // (compared by reference), then stops the singleton session through the interface default.
        var model = BrowserFullSessionModel.DEFAULT;
        model.getSessionEntriesSnapshot().stream()
                .filter(browserSessionTab -> {
                    if (browserSessionTab instanceof BrowserStoreSessionTab fsSession) {
                        return fsSession.getEntry().get() == getSelfEntry();
                    }
                    return false;
                })
                .forEach(browserSessionTab -> {
                    model.closeSync(browserSessionTab);
                });

        SingletonSessionStore.super.stopSessionIfNeeded();
    }

    @Override
    @SneakyThrows
    public String getEffectiveHost() {
        // With a running tunnel the client must connect to the local forward rather than the
        // remote host.
        if (getSession() != null) {
            return "localhost";
        }

        if (associatedHost != null) {
            // The associated host's address is refreshed before each read, so a changed address is
            // picked up; a failed refresh propagates through @SneakyThrows as an unchecked throw.
            associatedHost.getStore().refreshHostAddressOrThrow();
            return associatedHost.getStore().getHostAddress().get();
        }
        return host;
    }

    @Override
    public int getEffectivePort() {
        // Example: a tunnel from local port 49152 to remote 5900 makes this return 49152 rather
        // than 5900.
        var session = getSession();
        if (session != null) {
            return session.getLocalPort();
        }

        return port;
    }

    /**
     * A tunnel gateway set on an associated HostAddressGatewayStore wins over the gateway field;
     * the result may be null.
     */
    public DataStoreEntryRef<NetworkTunnelStore> getEffectiveGateway() {
        if (associatedHost != null) {
            var store = associatedHost.getStore();
            if (store instanceof HostAddressGatewayStore gatewayStore) {
                if (gatewayStore.getTunnelGateway() != null) {
                    return gatewayStore.getTunnelGateway();
                }
            }
        }
        return gateway;
    }

    @Override
    public void checkComplete() throws Throwable {
        // Either a manual host or an associated host of the right type must be present; port and
        // an identity with a password are mandatory, while the gateway is only checked when set.
        if (associatedHost == null) {
            Validators.nonNull(host);
        } else {
            Validators.isType(associatedHost, HostAddressStore.class);
            associatedHost.checkComplete();
        }

        Validators.nonNull(port);

        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompletePassword();
        if (gateway != null) {
            Validators.isType(gateway, NetworkTunnelStore.class);
            gateway.checkComplete();
        }
    }

    @Override
    public String retrieveUser() throws Exception {
        // Returns null when there is no identity or its username carries no user.
        if (identity == null) {
            return null;
        }

        var unwrapped = identity.unwrap();
        if (unwrapped.getUsername().hasUser()) {
            return unwrapped.getUsername().retrieveUsername();
        } else {
            return null;
        }
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        if (identity == null) {
            return null;
        }

        return identity.unwrap().getPassword();
    }

    @Override
    public boolean canConvertToAbstractHost() {
        return associatedHost == null;
    }

    @Override
    public AbstractHostStore createAbstractHostStore() {
        return AbstractHostStore.builder().host(host).gateway(gateway).build();
    }

    @Override
    public AbstractHostTransformStore withNewParent(DataStoreEntryRef<AbstractHostStore> hostStore) {
        return toBuilder().host(null).gateway(null).associatedHost(hostStore.asNeeded()).build();
    }
}
