/*
 * Describes a VNC server reached through a network tunnel: a tunnel host entry, the shell system
 * that runs the desktop, the remote VNC port and an identity holding a user and password. Its
 * single session is a tunnel from a random local port to that remote port, so viewers connect to
 * localhost at the session's local port. Desktop applications run through the session's shell
 * control, with display variables derived from the port. Stopping the session first closes any
 * browser tabs opened on this entry.
 */
package io.miraria.ext.proc.vnc;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.BrowserStoreSessionTab;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.AccessScopeDependencyStore;
import io.miraria.app.ext.DataStore;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.EncryptionStore;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.util.HostHelper;
import io.miraria.app.util.Validators;
import io.miraria.app.vnc.VncBaseStore;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@JsonTypeName("vnc")
@Value
public class TunnelVncStore implements AccessScopeDependencyStore, DataStore, EncryptionStore, SelfReferentialStore, SingletonSessionStore<NetworkTunnelSession>, VncBaseStore, DesktopBaseStore {

    /**
     * Entry whose store opens the tunnel; checkComplete requires it to support tunnelling.
     */
    DataStoreEntryRef<NetworkTunnelStore> tunnelHost;

    /**
     * Shell system the desktop runs on; the provider shows the entry under it as its display
     * parent.
     */
    DataStoreEntryRef<ShellStore> system;

    /**
     * Remote VNC port as seen from the tunnel host; getDisplay also derives the display number
     * from it.
     */
    Integer port;

    IdentityValue identity;

    /**
     * Returns a copy with only the identity refreshed; a null identity stays null.
     */
    @Override
    public DataStore withUpdatedPrincipals() {
        return toBuilder()
                .identity(identity != null ? identity.withUpdatedPrincipals() : null)
                .build();
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(tunnelHost, system, identity != null ? identity.getDependencies() : null);
    }

    /**
     * Checks run in order and stop at the first failure: the tunnel host's presence, type and
     * tunnel support before its own completeness, then system and port, then the identity
     * including its password.
     */
    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(tunnelHost);
        Validators.isType(tunnelHost, NetworkTunnelStore.class);
        NetworkTunnelStore.checkTunnelable(tunnelHost);
        tunnelHost.checkComplete();

        Validators.nonNull(system);
        Validators.isType(system, ShellStore.class);
        Validators.nonNull(port);

        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompletePassword();
    }

    /**
     * Finds a free local port and asks the tunnel host to forward it to this.port on the tunnel
     * host's own localhost; the local variable shadows the field, hence this.port.
     */
    @Override
    public NetworkTunnelSession newSession() {
        var port = HostHelper.findRandomOpenPortOnAllLocalInterfaces();
        return tunnelHost.getStore().createTunnelSession(port, this.port, "localhost");
    }

    @Override
    public Class<?> getSessionClass() {
        return NetworkTunnelSession.class;
    }

    /**
     * Synchronously closes browser tabs whose entry is this store's own entry before the singleton
     * session is torn down, so no open tab is left on the tunnel.
     */
    @Override
    public void stopSessionIfNeeded() throws Exception {
        var model = BrowserFullSessionModel.DEFAULT;
        model.getSessionEntriesSnapshot().stream().filter(t -> t instanceof BrowserStoreSessionTab)
                .map(t -> (BrowserStoreSessionTab) t)
                .filter(t -> t.getEntry().get() == getSelfEntry())
                .forEach(t -> {
                    model.closeSync(t);
                });

        SingletonSessionStore.super.stopSessionIfNeeded();
    }

    @Override
    public boolean supportsDesktopAccess() {
        return true;
    }

    /**
     * Starts the tunnel session first because the shell control used below comes from it.
     */
    @Override
    public void runDesktopApplication(String name, DesktopApplicationStore store) throws Exception {
        startSessionIfNeeded();

        var cmd = store.getFullCommand();
        // For port 5901 this sets DISPLAY to :1 and WAYLAND_DISPLAY to wayland-1.
        cmd.fixedEnvironment("DISPLAY", ":" + getDisplay())
                .fixedEnvironment("WAYLAND_DISPLAY", "wayland-" + getDisplay());

        var sc = getSession().getShellControl();
        sc.command(cmd).execute();
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        return ShellDialects.BASH;
    }

    // Ports 5900-5999 map to VNC display numbers, anything else falls back to display 0
    public int getDisplay() {
        // Example: port 5905 yields display 5, while 6000 or 22 yields 0.
        if (port < 5900 || port >= 6000) {
            return 0;
        }

        return port - 5900;
    }

    @Override
    public String getEffectiveHost() {
        return "localhost";
    }

    /**
     * Returns the tunnel's local port, or -1 while no session exists.
     */
    @Override
    public int getEffectivePort() {
        var s = getSession();
        return s != null ? s.getLocalPort() : -1;
    }

    /**
     * Returns null when there is no identity or its username has no user; otherwise asks the
     * username source for the value.
     */
    @Override
    public String retrieveUser() throws Exception {
        if (identity == null) {
            return null;
        }

        var i = identity.unwrap();
        var user = i.getUsername();
        if (!user.hasUser()) {
            return null;
        }

        return user.retrieveUsername();
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        if (identity != null) {
            return identity.unwrap().getPassword();
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return "VncTunnelStore(tunnelHost=" + getTunnelHost() + ", system=" + getSystem() + ", port=" + getPort()
                + ", identity=" + getIdentity() + ")";
    }
}
