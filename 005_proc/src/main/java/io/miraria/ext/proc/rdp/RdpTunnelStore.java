/*
 * Describes an RDP connection reached through an SSH port forward, where a random free local port
 * is forwarded to the configured port via the tunnel host. The generated client settings and
 * desktop app launches depend on the running tunnel session. For that reason the session has to be
 * started before retrieveConfig or getTunnelPort runs, which launch and runDesktopApplication both
 * do first. The user name and password come from the identity when it sets them, and otherwise
 * from the tunnel host's store.
 */
package io.miraria.ext.proc.rdp;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HostHelper;
import io.miraria.app.util.RdpConfig;
import io.miraria.app.util.SecretRetrievalStrategy;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.ssh.SshBaseStore;

import java.util.LinkedHashMap;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@JsonTypeName("rdpTunnel")
@SuperBuilder
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RdpTunnelStore extends RdpStore
        implements SelfReferentialStore, SingletonSessionStore<NetworkTunnelSession>, DesktopBaseStore {

    /**
     * Must reference an SshBaseStore entry; checkComplete enforces both presence and type.
     */
    DataStoreEntryRef<SshBaseStore<?>> tunnelHost;
    /**
     * Remote RDP port; a null value falls back to 3389 when a session is created.
     */
    Integer port;

    String additionalOptions;

    IdentityValue identity;

    @Override
    public void checkComplete() throws Throwable {
        // The null check comes first so the type check and the host's own checkComplete never run
        // on a missing reference.
        Validators.nonNull(tunnelHost);
        Validators.isType(tunnelHost, SshBaseStore.class);
        tunnelHost.checkComplete();
        Validators.nonNull(port);
    }

    @Override
    public NetworkTunnelSession newSession() {
        // A new random local port is chosen for each session, and the client then connects to it
        // on localhost.
        var localPort = HostHelper.findRandomOpenPortOnAllLocalInterfaces();
        var destPort = port != null ? port : 3389;
        return tunnelHost.getStore().createTunnelSession(localPort, destPort, "localhost");
    }

    @Override
    public Class<?> getSessionClass() {
        return NetworkTunnelSession.class;
    }

    private int getTunnelPort() {
        // Only valid once the session is started, since it reads the session's local port.
        return getSession().getLocalPort();
    }

    @Override
    public boolean supportsDesktopAccess() {
        return true;
    }

    @Override
    protected SecretRetrievalStrategy getPassword() {
        // The identity's password is used only when the identity sets one; otherwise the tunnel
        // host's password is reused.
        if (identity != null && identity.unwrap().getPassword() != null) {
            return identity.unwrap().getPassword();
        }

        return getTunnelHost().getStore().getPassword();
    }

    @Override
    @SneakyThrows
    public void runDesktopApplication(String id, DesktopApplicationStore desktopApplicationStore) {
        // The session is started first because retrieveConfig needs the tunnel port for the full
        // address.
        startSessionIfNeeded();
        var file = desktopApplicationStore.getPath();
        RdpFileHelper.setFilePath(this, file);
        var config = createLaunchAppConfig(id, file, desktopApplicationStore.getArguments(), retrieveConfig());
        launchConfig(config, true, true);
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        var sc = (ShellStoreState) tunnelHost.getStore().getState();
        // Falls back to CMD when the tunnel host has no state or no detected dialect.
        return sc != null && sc.getShellDialect() != null ? sc.getShellDialect() : ShellDialects.CMD;
    }

    @Override
    @SneakyThrows
    protected RdpConfig retrieveConfig() {
        var p = RdpConfig.parseContent(additionalOptions);
        var base = new LinkedHashMap<>(p.getContent());
        // putFirst replaces any user-given value for these keys and moves it to the front, so the
        // final order is username, full address, auto connect, then the remaining additional
        // options.
        base.putFirst("auto connect", new RdpConfig.TypedValue("i", "1"));
        base.putFirst("full address", new RdpConfig.TypedValue("s", "localhost:" + getTunnelPort()));
        base.putFirst(
                "username",
                new RdpConfig.TypedValue(
                        "s",
                        identity != null && identity.unwrap().getUsername().hasUser()
                                ? identity.unwrap().getUsername().retrieveUsername()
                                : getTunnelHost().getStore().getUser().retrieveUsername()));
        return new RdpConfig(base);
    }

    @Override
    protected String getDisplayName() {
        // The display name is the tunnel host entry's name.
        return getTunnelHost().get().getName();
    }
}
