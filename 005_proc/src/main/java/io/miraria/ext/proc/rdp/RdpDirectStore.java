/*
 * Describes an RDP connection to a host and port, optionally reached through a gateway that opens
 * a network tunnel. When a tunnel session is active, the effective host and port point at the
 * local tunnel end instead of the target. retrieveConfig merges the user's extra RDP options with
 * the computed address and username. The base class then launches that config.
 */
package io.miraria.ext.proc.rdp;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.UserScopeStore;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HostHelper;
import io.miraria.app.util.RdpConfig;
import io.miraria.app.util.SecretRetrievalStrategy;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.LinkedHashMap;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@JsonTypeName("rdpSimple")
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RdpDirectStore extends RdpStore
        implements SingletonSessionStore<NetworkTunnelSession>, UserScopeStore, DesktopBaseStore {

    /**
     * A null gateway means the local machine, as getGateway resolves it.
     */
    DataStoreEntryRef<NetworkTunnelStore> gateway;
    String host;
    Integer port;
    String domain;
    String additionalOptions;
    IdentityValue identity;

    @Override
    public NetworkTunnelSession newSession() throws Exception {
        // Each session gets a fresh free local port; the gateway forwards it to the configured
        // host and port.
        var localPort = HostHelper.findRandomOpenPortOnAllLocalInterfaces();
        var session = getGateway().getStore().createTunnelSession(localPort, port, host);
        return session;
    }

    @Override
    public Class<?> getSessionClass() {
        return NetworkTunnelSession.class;
    }

    public String getEffectiveHost() {
        var tunnel = getSession();
        // With an active tunnel, clients must connect to the local end of the tunnel rather than
        // the remote host.
        var effectiveHost = tunnel != null ? "localhost" : host;
        return effectiveHost;
    }

    public int getEffectivePort() {
        var tunnel = getSession();
        // Example: port 3389 with a tunnel on local port 50000 yields 50000; without a session it
        // yields 3389.
        return tunnel != null ? tunnel.getLocalPort() : port;
    }

    @Override
    public boolean isPerUser() {
        // Only the identity decides whether this store is per user; a missing identity counts as
        // shared.
        if (identity != null && identity.isPerUser()) {
            return true;
        }

        return false;
    }

    public DataStoreEntryRef<NetworkTunnelStore> getGateway() {
        return gateway != null ? gateway : DataStorage.get().local().ref();
    }

    @Override
    public void checkComplete() throws Throwable {
        // The null checks come first so the identity calls below cannot run on a null identity.
        Validators.nonNull(host);
        Validators.nonNull(port);
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        // The options are parsed only so that malformed text fails validation here rather than at
        // launch.
        RdpConfig.parseContent(additionalOptions);
    }

    @Override
    protected SecretRetrievalStrategy getPassword() {
        // Without an identity there is no password strategy, and null is returned.
        if (identity != null) {
            return identity.unwrap().getPassword();
        } else {
            return null;
        }
    }

    @Override
    @SneakyThrows
    protected RdpConfig retrieveConfig() {
        var connectionName = getEffectiveHost() + ":" + getEffectivePort();

        // The user's extra options form the base, so the entries written below override any
        // matching keys in them.
        var base = RdpConfig.parseContent(additionalOptions);
        var changed = new LinkedHashMap<>(base.getContent());
        // putFirst replaces an existing key and moves it to the front. Because username is put
        // first afterwards, the order is username, then full address, then the rest. Example: host
        // "srv", port 3389, no tunnel gives "srv:3389".
        changed.putFirst("full address", new RdpConfig.TypedValue("s", connectionName));
        // This assumes a non-null identity, which checkComplete enforces.
        changed.putFirst("username", new RdpConfig.TypedValue("s", identity.unwrap().getUsername().retrieveUsername()));
        return new RdpConfig(changed);
    }

    @Override
    protected String getDisplayName() {
        return getSelfEntry().getName();
    }

    @Override
    public boolean supportsDesktopAccess() {
        return true;
    }
}
