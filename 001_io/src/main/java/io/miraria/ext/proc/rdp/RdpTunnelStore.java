/*
 * Stores an RDP connection that reaches its target through a tunnel opened by another stored host,
 * plus credentials and extra .rdp options. A singleton session forwards a random local port to the
 * configured remote port. retrieveConfig points the RDP client at that local port, so the session
 * must be started before any config is built. Credentials come from the store's own identity first
 * and fall back to the tunnel host's identity. Desktop applications are launched as app configs
 * after the host's allow list is checked.
 */
package io.miraria.ext.proc.rdp;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.SystemState;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HostHelper;
import io.miraria.app.util.RdpConfig;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.host.HostAddressIdentityStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.LinkedHashMap;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("rdpTunnel")
@Jacksonized
@SuperBuilder
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class RdpTunnelStore extends RdpBaseStore
        implements SelfReferentialStore, SingletonSessionStore<NetworkTunnelSession>, DesktopBaseStore {

    private final DataStoreEntryRef<NetworkTunnelStore> tunnelHost;
    private final Integer port;
    private final String additionalOptions;
    private final IdentityValue identity;

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(tunnelHost);
        NetworkTunnelStore.checkTunnelable(tunnelHost);
        tunnelHost.checkComplete();
        Validators.nonNull(port);
    }

    @Override
    public NetworkTunnelSession newSession() {
        var localPort = HostHelper.findRandomOpenPortOnAllLocalInterfaces();
        // port is null only before checkComplete has passed, and 3389 is the standard RDP port.
        // With port 3390 and a free local port 50123, the tunnel forwards 50123 to 3390 on the
        // tunnel host's own localhost.
        var remotePort = port != null ? port : 3389;
        var session = tunnelHost.getStore().createTunnelSession(localPort, remotePort, "localhost");
        return session;
    }

    @Override
    public Class<?> getSessionClass() {
        return NetworkTunnelSession.class;
    }

    private int getTunnelPort() {
        // Reads the local end of the running session, so startSessionIfNeeded must have run first.
        return getSession().getLocalPort();
    }

    @Override
    public boolean supportsDesktopAccess() {
        return true;
    }

    @Override
    protected SecretRetrievalStrategy getPassword() {
        if (identity != null && identity.unwrap().getPassword() != null) {
            return identity.unwrap().getPassword();
        }

        // Used when this store has no identity with a password, taking the tunnel host's identity
        // instead.
        if (getTunnelHost().getStore() instanceof HostAddressIdentityStore h) {
            return h.getIdentity().unwrap().getPassword();
        }

        return null;
    }

    @Override
    @SneakyThrows
    public void runDesktopApplication(String name, DesktopApplicationStore app) {
        // The session must exist before retrieveConfig reads its local port, and before the
        // allow-list check, which runs through the session's shell.
        this.startSessionIfNeeded();

        var path = app.getPath();
        RdpAllowListSetup.configureAllowList(this, path);
        launchConfig(createLaunchAppConfig(name, path, app.getArguments(), retrieveConfig()), true, true);
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        if (tunnelHost.getStore() instanceof StatefulDataStore<?> st
                && st.getState() instanceof SystemState s) {
            return s.getShellDialect();
        } else {
            // Without a known system state from the tunnel host, CMD is assumed.
            return ShellDialects.CMD;
        }
    }

    @SneakyThrows
    String getUser() {
        if (identity != null && identity.unwrap().getUsername().hasUser()) {
            return identity.unwrap().getUsername().retrieveUsername();
        }

        // Same precedence as getPassword: the store's own user wins, then the tunnel host's. The
        // provider also reads this for its summary line.
        if (getTunnelHost().getStore() instanceof HostAddressIdentityStore h
                && h.getIdentity() != null
                && h.getIdentity().unwrap().getUsername().hasUser()) {
            return h.getIdentity().unwrap().getUsername().retrieveUsername();
        }

        return null;
    }

    @Override
    protected RdpConfig retrieveConfig() {
        var user = getUser();
        var c = RdpConfig.parseContent(additionalOptions);
        var modifiedConfig = new LinkedHashMap<>(c.getContent());
        // putFirst moves an existing key to the front and replaces its value, so these entries
        // override the same keys given in additionalOptions. Applied in this order, the map starts
        // with username, then full address (for example localhost:50123), then auto connect,
        // followed by the user's own options.
        modifiedConfig.putFirst("auto connect", new RdpConfig.TypedValue("i", "1"));
        modifiedConfig.putFirst("full address", new RdpConfig.TypedValue("s", "localhost:" + getTunnelPort()));
        if (user != null) {
            modifiedConfig.putFirst("username", new RdpConfig.TypedValue("s", user));
        }
        return new RdpConfig(modifiedConfig);
    }

    @Override
    protected String getDisplayName() {
        return getTunnelHost().get().getName();
    }
}
