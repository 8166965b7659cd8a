/*
 * Immutable, Jackson-readable description of a VNC target: either a typed host or a reference to a
 * host entry, plus a port, an identity and an optional tunnel gateway. When a gateway can be
 * resolved, newSession opens a tunnel from a random local port to the target. getEffectiveHost and
 * getEffectivePort then point the VNC client at localhost and that port; with no session they
 * point at the target itself. The identity supplies the username and password. A typed-host
 * connection can be split into a separate abstract host entry, and withNewParent then re-points
 * this store at that entry.
 */
package io.miraria.ext.proc.vnc;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.BrowserStoreSessionTab;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.UserScopeStore;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HostHelper;
import io.miraria.app.util.Validators;
import io.miraria.app.vnc.VncBaseStore;
import io.miraria.ext.base.host.AbstractHostStore;
import io.miraria.ext.base.host.AbstractHostTransformStore;
import io.miraria.ext.base.host.HostAddressGatewayStore;
import io.miraria.ext.base.identity.IdentityValue;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Value
@Jacksonized
@JsonTypeName("vncDirect")
public class VncDirectStore
        implements DataStore,
                SelfReferentialStore,
                SingletonSessionStore<NetworkTunnelSession>,
                UserScopeStore,
                VncBaseStore,
                AbstractHostTransformStore {

    DataStoreEntryRef<HostAddressGatewayStore> associatedHost;
    DataStoreEntryRef<NetworkTunnelStore> gateway;
    String host;
    Integer port;
    IdentityValue identity;

    @Override
    public final NetworkTunnelSession newSession() {
        var g = getGateway();
        if (g == null) {
            // Without a gateway no tunnel is created and the client connects straight to the
            // target.
            return null;
        }

        var local = HostHelper.findRandomOpenPortOnAllLocalInterfaces();
        // The tunnel's remote end is the referenced host's current address when there is one,
        // otherwise the typed host.
        return g.getStore().createTunnelSession(local, port, associatedHost != null ? associatedHost.getStore().getHostAddress().get() : host);
    }

    @Override
    public final Class<?> getSessionClass() {
        return NetworkTunnelSession.class;
    }

    @Override
    public final void stopSessionIfNeeded() throws Exception {
        var sessionModel = BrowserFullSessionModel.DEFAULT;
        // Browser tabs for this same entry, matched by reference identity, are closed before the
        // tunnel is stopped.
        sessionModel.getSessionEntriesSnapshot().stream()
                .filter(t -> {
                    if (!(t instanceof BrowserStoreSessionTab b)) {
                        return false;
                    }

                    return b.getEntry().get() == this.getSelfEntry();
                })
                .forEach(t -> {
                    sessionModel.closeSync(t);
                });
        SingletonSessionStore.super.stopSessionIfNeeded();
    }

    @Override
    public final String getEffectiveHost() {
        // A live session means traffic goes through the local tunnel end, whatever the configured
        // host is.
        var session = getSession();
        if (session != null) {
            return "localhost";
        }

        if (associatedHost != null) {
            return associatedHost.getStore().getHostAddress().get();
        }

        return host;
    }

    @Override
    public int getEffectivePort() {
        var session = getSession();
        if (session != null) {
            return session.getLocalPort();
        }

        // The boxed port is unboxed here; checkComplete requires it to be set.
        return port;
    }

    @Override
    public final boolean isPerUser() {
        if (identity != null && identity.isPerUser()) {
            return true;
        }

        return false;
    }

    public final DataStoreEntryRef<NetworkTunnelStore> getGateway() {
        // A referenced host's own gateway overrides this store's gateway field; the field is used
        // only when the host has none or no host is referenced.
        if (this.associatedHost != null && this.associatedHost.getStore().getGateway() != null) {
            return this.associatedHost.getStore().getGateway();
        }

        return this.gateway;
    }

    @Override
    public final void checkComplete() throws Throwable {
        // Exactly one way of naming the target is checked, the reference or the typed host; the
        // port and a complete identity with its password are always required.
        if (associatedHost != null) {
            associatedHost.checkComplete();
        } else {
            Validators.nonNull(host);
        }
        Validators.nonNull(port);
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompletePassword();
    }

    @Override
    public final String retrieveUser() throws Exception {
        if (identity == null) {
            return null;
        }

        var store = identity.unwrap();
        // Returns null both when there is no identity and when its username holds no user, so the
        // VNC client gets no username in either case.
        var user = store.getUsername().hasUser();
        if (!user) {
            return null;
        }

        return store.getUsername().retrieveUsername();
    }

    @Override
    public final SecretRetrievalStrategy getPassword() {
        if (identity == null) {
            return null;
        }

        var store = identity.unwrap();
        return store.getPassword();
    }

    @Override
    public final boolean canConvertToAbstractHost() {
        // Only typed-host connections can be turned into an abstract host; one that already
        // references a host entry cannot.
        if (associatedHost == null) {
            return true;
        }

        return false;
    }

    @Override
    public final AbstractHostStore createAbstractHostStore() {
        // Copies the gateway field itself rather than getGateway(), which is the same value here
        // because no host entry is referenced.
        return AbstractHostStore.builder().host(host).gateway(gateway).build();
    }

    @Override
    public final AbstractHostTransformStore withNewParent(DataStoreEntryRef<AbstractHostStore> ref) {
        // Clears the typed host and gateway so that both the address and the gateway now come from
        // the new parent through associatedHost and getGateway.
        return toBuilder().host(null).gateway(null).associatedHost(ref.asNeeded()).build();
    }
}
