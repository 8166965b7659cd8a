/*
 * Describes an RDP connection whose traffic goes through a network tunnel opened on another host
 * entry. newSession opens a tunnel from a random local port to the configured port at "localhost"
 * on the tunnel host. While that session exists, the effective host and port point at the local
 * end of the tunnel. Credentials are looked up in order: the store's own identity, then the tunnel
 * host's identity, then a secret saved under the tunnel host's UUID. Desktop applications are
 * launched only after the tunnel session has been started.
 */
package io.miraria.ext.proc.rdp;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.SecretReference;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.SystemState;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretPromptStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.EncryptionStore;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.util.HostHelper;
import io.miraria.app.util.RdpConfig;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.host.HostAddressIdentityStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.LinkedHashMap;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Tunnels an RDP connection through a host that supports network tunnels.
 */
@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonTypeName("rdpTunnel")
public final class RdpTunnelStore extends RdpBaseStore
        implements EncryptionStore,
                SelfReferentialStore,
                SingletonSessionStore<NetworkTunnelSession>,
                DesktopBaseStore {

    /**
     * Must be non-null, a NetworkTunnelStore and tunnelable; checkComplete enforces all three.
     */
    private final DataStoreEntryRef<NetworkTunnelStore> tunnelHost;
    /**
     * Destination port on the tunnel host side; newSession falls back to 3389 when it is null.
     */
    private final Integer port;
    private final String additionalOptions;
    /**
     * Optional; every use below checks it for null first.
     */
    private final IdentityValue identity;

    @Override
    public DataStore withUpdatedPrincipals() {
        // Rebuilds a copy in which only the identity is refreshed; a null identity stays null.
        return toBuilder()
                .identity(identity != null ? identity.withUpdatedPrincipals() : null)
                .build();
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(tunnelHost, identity != null ? identity.getDependencies() : null);
    }

    @Override
    public void checkComplete() throws Throwable {
        // The null check comes first so that the type and tunnel checks never receive a missing
        // reference.
        Validators.nonNull(tunnelHost);
        Validators.isType(tunnelHost, NetworkTunnelStore.class);
        NetworkTunnelStore.checkTunnelable(tunnelHost);
        tunnelHost.checkComplete();
        Validators.nonNull(port);
    }

    @Override
    public NetworkTunnelSession newSession() {
        // A new random local port is chosen per session, e.g. 50123, giving a tunnel from 50123 to
        // localhost:3389 when port is 3389.
        var tunnelLocalPort = HostHelper.findRandomOpenPortOnAllLocalInterfaces();
        var dest = port != null ? port : 3389;
        return tunnelHost.getStore().createTunnelSession(tunnelLocalPort, dest, "localhost");
    }

    @Override
    public Class<?> getSessionClass() {
        return NetworkTunnelSession.class;
    }

    @Override
    public boolean supportsDesktopAccess() {
        return true;
    }

    @Override
    protected SecretRetrievalStrategy getPassword() {
        // A prompt strategy is never returned from an identity; the lookup falls through to the
        // next source instead.
        if (identity != null && identity.unwrap().getPassword() != null) {
            var nested = identity.unwrap().getPassword();
            if (nested != null && !(nested instanceof SecretPromptStrategy)) {
                return nested;
            }
        }

        if (getTunnelHost().getStore() instanceof HostAddressIdentityStore hais) {
            if (hais.getIdentity() != null && hais.getIdentity().unwrap().getPassword() != null) {
                var nested = hais.getIdentity().unwrap().getPassword();
                if (nested != null && !(nested instanceof SecretPromptStrategy)) {
                    return nested;
                }
            }
        }

        // Falls back to the secret stored at index 0 under the tunnel host entry's UUID, wrapped
        // as an in-place strategy.
        var sec = SecretManager.get(new SecretReference(getTunnelHost().get().getUuid(), 0));
        if (sec.isPresent()) {
            return new SecretInPlaceStrategy(sec.get().inPlace());
        }

        // Null means no source supplied a usable password.
        return null;
    }

    @Override
    @SneakyThrows
    public String queryUsername() {
        // The store's own identity wins; the tunnel host's identity is used only when the store
        // has no user set.
        var customUser = identity != null && identity.unwrap().getUsername().hasUser();
        if (customUser) {
            return identity.unwrap().getUsername().retrieveUsername();
        } else {
            if (getTunnelHost().getStore() instanceof HostAddressIdentityStore hais) {
                var customHostUser = hais.getIdentity() != null && hais.getIdentity().unwrap().getUsername().hasUser();
                if (customHostUser) {
                    return hais.getIdentity().unwrap().getUsername().retrieveUsername();
                }
            }

            return null;
        }
    }

    @Override
    public String queryEffectiveHost() {
        var session = getSession();
        if (session != null) {
            // With a running tunnel the RDP client must connect to the local end, so host and port
            // both come from the session side.
            return "localhost";
        } else {
            // Without a session the tunnel host's own name and the configured port are reported.
            return tunnelHost.getStore().getTunnelHostName().get();
        }
    }

    @Override
    public int queryEffectivePort() {
        var session = getSession();
        if (session != null) {
            return session.getLocalPort();
        } else {
            return port;
        }
    }

    @Override
    @SneakyThrows
    public void runDesktopApplication(String name, DesktopApplicationStore app) {
        // Starts the tunnel first so that queryEffectiveHost and queryEffectivePort resolve to the
        // local tunnel end during the launch.
        startSessionIfNeeded();
        var workDir = app.getPath();
        RdpSessionHelper.allowRemoteApp(this, workDir);
        launchConfig(createLaunchAppConfig(name, workDir, app.getArguments(), queryAdditionalConfig()), true);
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        // Uses the shell dialect from the tunnel host's SystemState when it has one; otherwise it
        // assumes CMD.
        if (tunnelHost.getStore() instanceof StatefulDataStore<?> s
                && s.getState() instanceof SystemState ss) {
            return ss.getShellDialect();
        } else {
            return ShellDialects.CMD;
        }
    }

    @Override
    protected RdpConfig queryAdditionalConfig() {
        var parsed = RdpConfig.parseContent(additionalOptions);
        // Copies the parsed entries into a LinkedHashMap, keeping their parse order in the new
        // config.
        var replacements = new LinkedHashMap<>(parsed.getContent());
        return new RdpConfig(replacements);
    }

    @Override
    protected String getDisplayName() {
        return getTunnelHost().get().getName();
    }

    @Override
    protected RdpGatewayStore getRdpGateway() {
        // No RDP gateway is used; the route goes through the tunnel instead.
        return null;
    }
}
