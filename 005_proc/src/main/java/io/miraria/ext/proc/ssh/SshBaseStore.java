/*
 * Abstract base for SSH connection stores that turns subclass-provided host, port, credentials and
 * options into configuration for SSH shell controls and tunnels. Gateways are followed as a chain:
 * getGatewayChain orders them farthest first, getJumpServerChain takes the run of jump servers
 * nearest this store, and checkValidGatewayChain rejects a jump server placed after a non-jump
 * gateway. shellFunction and createTunnelSession both start any gateway tunnel first, then build
 * the config and pass it to SshShellControlFactory with a local process control.
 * shouldTunnelToGatewayHost decides whether a gateway is reached through a local tunnel rather
 * than used as a jump server.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellSession;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.ext.UserScopeStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.SecretRetrievalStrategy;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.proc.ProcessStore;
import io.miraria.ext.proc.tunnel.ProcessTunnelSession;
import io.miraria.ext.proc.tunnel.SshLocalTunnelStore;
import io.miraria.ext.proc.tunnel.SshTunnelStore;
import io.miraria.ext.proc.tunnel.TunnelHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@EqualsAndHashCode
@ToString
public abstract class SshBaseStore<T extends ShellStoreState>
        implements NetworkTunnelStore, SelfReferentialStore, ShellStore, SingletonSessionStore<ShellSession>,
                StatefulDataStore<T>, UserScopeStore, DesktopBaseStore, ProcessStore, TunnelHost {

    /**
     * Non-word characters in the entry name become underscores, so "my server" gives
     * "my_server_miraria"; an entry not yet in storage gives "config_miraria".
     */
    protected String distinctConfigHostName() {
        var e = getSelfEntry();
        var connectionName = DataStorage.get().getStoreEntries().contains(e)
                ? e.getName().replaceAll("\\W", "_")
                : "config";
        return connectionName + "_miraria";
    }

    public abstract SshConfig toConfigHost();

    @Override
    public DataStoreEntryRef<?> getNetworkParent() {
        if (getGateway() != null) {
            return getGateway().asNeeded();
        }

        return null;
    }

    @Override
    public String getTunnelHostName() {
        return getHostAddress().get();
    }

    @Override
    public boolean isLocallyTunnelable() {
        // Local tunnelling is refused whenever the subclass asks not to interact with the system.
        return !dontInteractWithSystem();
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int localPort, int remotePort, String remoteHost) {
        return createTunnelSession(SshLocalTunnelStore.builder()
                .originPort(localPort)
                .remotePort(remotePort)
                .remoteAddress(remoteHost)
                .build());
    }

    /**
     * Each gateway found is prepended, so a chain this -> A -> B yields [B, A]; the walk stops at
     * the first gateway that is not an SshBaseStore.
     */
    private List<SshBaseStore<?>> getGatewayChain() {
        var gws = new ArrayList<SshBaseStore<?>>();
        SshBaseStore<?> current = this;
        while (current.getGateway() != null) {
            if (current.getGateway() != null && current.getGateway().getStore() instanceof SshBaseStore<?> s) {
                gws.addFirst(s);
            } else {
                break;
            }
            // s is still in scope here because the else branch leaves the loop.
            current = s;
        }
        return gws;
    }

    /**
     * The chain is scanned from its nearest end and stops at the first non-jump gateway; for [B
     * jump, A non-jump] the result is empty, while for [B non-jump, A jump] it is [A].
     */
    public List<SshBaseStore<?>> getJumpServerChain() {
        var gws = getGatewayChain();
        var js = new ArrayList<SshBaseStore<?>>();
        for (int i = gws.size() - 1; i >= 0; i--) {
            var gw = gws.get(i);
            if (gw.isJumpServer()) {
                js.addFirst(gw);
            } else {
                break;
            }
        }
        return js;
    }

    @SneakyThrows
    protected void checkValidGatewayChain() {
        var gws = getGatewayChain();
        var finishedJumps = false;
        for (int i = 0; i < gws.size(); i++) {
            var gw = gws.get(i);
            if (gw.isJumpServer()) {
                if (finishedJumps) {
                    var ex = new ValidationException(AppI18n.get("invalidSshGatewayChain"));
                    ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                                    .documentationLink(DocumentationLink.SSH_GATEWAYS));
                    throw ex;
                }
            } else {
                finishedJumps = true;
            }
        }
    }

    /**
     * The direct gateway is used as a jump server only when it belongs to the trailing jump chain.
     */
    private boolean useGatewayAsJumpServer() {
        if (getGateway() == null) {
            return false;
        }

        return getJumpServerChain().contains(getGateway().getStore());
    }

    @Override
    public ProcessTunnelSession createTunnelSession(SshTunnelStore store) {
        return ProcessTunnelSession.create(store, () -> {
            // The gateway tunnel is started before the config is built, because the config reads
            // usesGatewayTunnelSession.
            startGatewayTunnelIfNeeded();

            var base = buildShellControlConfig();
            // toBuilder copies the shared config and only adds this tunnel's arguments.
            base = base.toBuilder().tunnelArguments(store.toTunnelArguments()).build();
            // This fails when a local tunnel to the gateway is both required and wanted, but the
            // gateway cannot tunnel.
            if (requiresLocalGatewayTunnel() && shouldTunnelToGatewayHost() && !canTunnelToGatewayHost()) {
                throw new UnsupportedOperationException(
                        "Intermediate system " + getGateway().get().getName() + " does not support tunneling");
            }

            return SshShellControlFactory.create(
                    ProcessControlProvider.get().createLocalProcessControl(true),
                    base);
        });
    }

    public SshShellControlConfig buildShellControlConfig() {
        // baseCommand ignores its arguments and calls buildBaseCommand each time it runs; secretId
        // is a supplier, so the entry UUID is read only when needed.
        var base = SshShellControlConfig.builder()
                .baseCommand((cc, b) -> buildBaseCommand())
                .additionalConfig(buildBaseConfig().orElse(null))
                .displayHostName(getHostAddress().get())
                .password(getPassword())
                .identity(getIdentityStrategy())
                .checkLocalhostKey(false)
                .forwardX11(hasX11Forward())
                .noInteraction(dontInteractWithSystem())
                .additionalOptions(getAdditionalOptions())
                .secretId(() -> getSelfEntry().getUuid())
                .sourceStore(this)
                .isForwardedToLocalhost(usesGatewayTunnelSession())
                .jumpServers(getJumpServerChain())
                .build();
        return base;
    }

    @Override
    public boolean supportsDesktopAccess() {
        return hasX11Forward();
    }

    @Override
    public void runDesktopApplication(String id, DesktopApplicationStore application) throws Exception {
        // The session is started first so getSession returns a live shell session to run the
        // command in.
        startSessionIfNeeded();
        var control = ((ShellSession) getSession()).getShellControl();
        control.command(application.getFullCommand()).execute();
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        // Bash is used when the stored state has no detected dialect yet.
        if (getState().getShellDialect() != null) {
            return getState().getShellDialect();
        } else {
            return ShellDialects.BASH;
        }
    }

    protected abstract boolean dontInteractWithSystem();

    protected abstract boolean hasX11Forward();

    public abstract SecretRetrievalStrategy getPassword();

    public abstract UsernameStrategy getUser();

    @Override
    public abstract DataStoreEntryRef<ShellStore> getGateway();

    @Override
    public String getGatewayTunnelTargetIp() {
        return getHostAddress().get();
    }

    @Override
    public int getGatewayTunnelTargetPort() {
        return getPort();
    }

    @Override
    public boolean shouldTunnelToGatewayHost() {
        // Tunnelling to the gateway and using it as a jump server exclude each other, and a
        // developer preference can turn tunnelling off entirely.
        return !AppPrefs.get().developerDisableSshTunnelGateways().getValue() && !useGatewayAsJumpServer();
    }

    public abstract HostAddress getHostAddress();

    public abstract int getPort();

    protected abstract CommandBuilder buildBaseCommand();

    public abstract boolean isJumpServer();

    /**
     * By default there is no extra config block; subclasses override this.
     */
    protected Optional<SshConfig> buildBaseConfig() {
        return Optional.empty();
    }

    protected abstract SshIdentityStrategy getIdentityStrategy();

    public String toSummary() {
        return getUser().getFixedUsername().map(s -> s + "@").orElse("")
                + (getHostAddress() != null
                        ? DataStoreFormatter.formatHostName(getHostAddress().get(), Integer.MAX_VALUE)
                        : "?")
                + ":"
                + getPort();
    }

    /**
     * With a gateway tunnel session the connection targets localhost, on the local tunnel port
     * given by getEffectivePort, instead of the real host.
     */
    protected String getEffectiveHostName() {
        if (!usesGatewayTunnelSession()) {
            return getHostAddress().get();
        } else {
            return "localhost";
        }
    }

    protected int getEffectivePort() {
        if (!usesGatewayTunnelSession()) {
            return getPort();
        } else {
            return getLocalGatewayTunnelPort();
        }
    }

    protected abstract boolean hasTunnels();

    protected SshConfig getAdditionalOptions() {
        return null;
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlFunction() {
            @Override
            public ShellControl control() throws Exception {
                // Same order as the tunnel path: the gateway tunnel comes first, then the config.
                startGatewayTunnelIfNeeded();
                var base = buildShellControlConfig();
                return SshShellControlFactory.create(
                        ProcessControlProvider.get().createLocalProcessControl(true),
                        base);
            }
        };
    }
}
