/*
 * Describes a VNC server reached at a host and port, optionally through a gateway that opens a
 * network tunnel, along with the identity used to log in. While a tunnel session exists,
 * getEffectiveHost and getEffectivePort point at the local end of that tunnel instead of the
 * stored host and port. With no session they return the stored values. Sessions come from
 * newSession and are managed as a single session per store; stopping one first closes the browser
 * tabs opened on this store's entry.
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
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HostHelper;
import io.miraria.app.util.SecretRetrievalStrategy;
import io.miraria.app.util.Validators;
import io.miraria.app.vnc.VncBaseStore;
import io.miraria.ext.base.identity.IdentityValue;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Same string as VncDirectStoreProvider.getId.
 */
@JsonTypeName("vncDirect")
@SuperBuilder
@Jacksonized
@Value
public class VncDirectStore implements DataStore, SelfReferentialStore, SingletonSessionStore<NetworkTunnelSession>, UserScopeStore, VncBaseStore {

    /**
     * May be null; getGateway then falls back to the local machine's entry.
     */
    DataStoreEntryRef<NetworkTunnelStore> gateway;

    String host;

    Integer port;

    IdentityValue identity;

    @Override
    public final NetworkTunnelSession newSession() throws Exception {
        // Example: with a free local port 40123 and port 5900, the gateway store is asked for a
        // tunnel from local port 40123 to host on 5900.
        var localPort = HostHelper.findRandomOpenPortOnAllLocalInterfaces();
        return getGateway().getStore().createTunnelSession(localPort, port, host);
    }

    @Override
    public final Class<?> getSessionClass() {
        return NetworkTunnelSession.class;
    }

    @Override
    public final void stopSessionIfNeeded() throws Exception {
        // Closes, through the default browser model, each open tab whose entry is this store's own
        // entry, and only then lets the inherited logic stop the session.
        var m = BrowserFullSessionModel.DEFAULT;
        m.getSessionEntriesSnapshot().stream()
                .filter(browserSessionTab -> {
                    if (browserSessionTab instanceof BrowserStoreSessionTab st) {
                        // Compared by reference, so only the exact entry object returned by
                        // getSelfEntry matches.
                        if (st.getEntry().get() == getSelfEntry()) {
                            return true;
                        }
                    }
                    return false;
                })
                .forEach(browserSessionTab -> m.closeSync(browserSessionTab));
        SingletonSessionStore.super.stopSessionIfNeeded();
    }

    @Override
    public final String getEffectiveHost() {
        var s = getSession();
        if (s != null) {
            return "localhost";
        } else {
            return host;
        }
    }

    @Override
    public final int getEffectivePort() {
        var s = getSession();
        if (s != null) {
            // Example: with a session on local port 40123 this returns 40123; without one it
            // unboxes the stored port, so port must then be set.
            return s.getLocalPort();
        } else {
            return port;
        }
    }

    @Override
    public final boolean isPerUser() {
        // A missing identity counts as not per user.
        return identity != null && identity.isPerUser();
    }

    public final DataStoreEntryRef<NetworkTunnelStore> getGateway() {
        if (gateway != null) {
            return gateway;
        }

        return DataStorage.get().local().ref();
    }

    @Override
    public final void checkComplete() throws Throwable {
        // host, port and identity must all be set, and the identity must be complete, including
        // its password.
        Validators.nonNull(host);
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

        var base = identity.unwrap();
        // Returns null when the identity is missing or holds no user, so callers must handle a
        // null user.
        if (base.getUsername().hasUser()) {
            return base.getUsername().retrieveUsername();
        }

        return null;
    }

    @Override
    public final SecretRetrievalStrategy getPassword() {
        if (identity == null) {
            return null;
        }

        var base = identity.unwrap();
        return base.getPassword();
    }
}
