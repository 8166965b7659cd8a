/*
 * Shared behaviour of SSH-based connection stores. Subclasses supply the host, port, user,
 * identity, gateway and flags, and this class turns them into an SshShellControlConfig used for
 * shells, tunnels and SFTP file systems. Gateway handling works on one chain: getGatewayChain
 * collects SSH gateways outermost first, the proxy-jump methods trim that chain to the hops
 * reachable by proxy jump, and buildShellControlConfig passes the usable part on as jump servers.
 * Each connection path calls startGatewayTunnelIfNeeded before building its config and wraps a
 * local process control in SshRecoveringControl.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.FileSystem;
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
import io.miraria.app.process.ShellTtyState;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.host.HostAddressIdentityStore;
import io.miraria.ext.base.host.HostAddressTunnelStore;
import io.miraria.ext.base.identity.IdentitySwitchStore;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.proc.ProcessStoreMarker;
import io.miraria.ext.proc.dialect.UnsupportedShellDialect;
import io.miraria.ext.proc.tunnel.SshLocalTunnelStore;
import io.miraria.ext.proc.tunnel.SshTunnelHostStore;
import io.miraria.ext.proc.tunnel.SshTunnelSession;
import io.miraria.ext.proc.tunnel.SshTunnelStore;
import io.miraria.ext.proc.vm.SftpCapableStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.FieldDefaults;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@Getter
@ToString
@EqualsAndHashCode
@FieldDefaults(makeFinal = false, level = AccessLevel.PRIVATE)
public abstract class SshBaseStore<T extends ShellStoreState>
        implements NetworkTunnelStore,
                SelfReferentialStore,
                ShellStore,
                SingletonSessionStore<ShellSession>,
                StatefulDataStore<T>,
                UserScopeStore,
                DesktopBaseStore,
                HostAddressIdentityStore,
                HostAddressTunnelStore,
                IdentitySwitchStore,
                ProcessStoreMarker,
                SshTunnelHostStore,
                SftpCapableStore {

    @Override
    @SneakyThrows
    public void finalizeStore() {
        try {
            // The finally block makes the marker's finalization run even when the shell store's
            // finalization throws. @SneakyThrows lets checked exceptions from either call escape
            // without a throws clause.
            ShellStore.super.finalizeStore();
        } finally {
            ProcessStoreMarker.super.finalizeStore();
        }
    }

    public boolean isLocalClient() {
        return true;
    }

    @Override
    public String getSftpUser() {
        // Returns null when the user strategy has no fixed name. SFTP URL matching then treats
        // this store as a mismatch for any URL that names a user.
        return getUser().getFixedUsername().orElse(null);
    }

    @Override
    public String getSftpHostAddress() {
        return getHostAddress().get();
    }

    @Override
    public int getSftpPort() {
        return getPort();
    }

    protected String distinctConfigHostName() {
        // Example: an entry named "web-01 prod" that is in storage gives "web_01_prod_miraria",
        // because each non-word character becomes an underscore. A store not yet in storage gives
        // "config_miraria".
        var self = getSelfEntry();
        var name = DataStorage.get().getStoreEntries().contains(self)
                ? self.getName().replaceAll("\\W", "_")
                : "config";
        return name + "_miraria";
    }

    public abstract SshConfig toConfigHost();

    @Override
    public DataStoreEntryRef<?> getNetworkParent() {
        // asNeeded adapts the gateway reference to the wildcard return type. Without a gateway,
        // the store has no network parent.
        if (getTunnelGateway() != null) {
            return getTunnelGateway().asNeeded();
        } else {
            return null;
        }
    }

    @Override
    public HostAddress getTunnelHostName() {
        return getHostAddress();
    }

    @Override
    public boolean isLocallyTunnelable() {
        return !dontInteractWithSystem();
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int externalPort, int hostPort, String hostname) {
        // externalPort becomes the local origin side, and hostPort with hostname becomes the
        // remote target as seen from this server.
        return createTunnelSession(SshLocalTunnelStore.builder()
                .originPort(externalPort)
                .remotePort(hostPort)
                .remoteAddress(hostname)
                .build());
    }

    /**
     * Follows tunnel gateways upward and prepends each one, so the list runs from the outermost
     * gateway to the one nearest this store. Example: this store behind B, which is behind A,
     * gives [A, B]. The walk ends at the first gateway that has no gateway of its own or whose
     * store is not SSH-based.
     */
    private List<SshBaseStore<?>> getGatewayChain() {
        var gateways = new ArrayList<SshBaseStore<?>>();
        SshBaseStore<?> gw = this;
        while (gw.getTunnelGateway() != null) {
            var e = gw.getTunnelGateway();
            if (e == null) {
                break;
            }
            if (!(e.getStore() instanceof SshBaseStore<?> sshStore)) {
                break;
            }

            gateways.addFirst(sshStore);
            gw = sshStore;
        }
        return gateways;
    }

    /**
     * Returns the part of the gateway chain that should be used with proxy jump.
     * This calculation is done irrespectively of whether each server
     * is actually capable of using proxy jump.
     */
    public List<SshBaseStore<?>> getRawProxyJumpServerChain() {
        var gateways = getGatewayChain();
        var actualGateways = new ArrayList<SshBaseStore<?>>();
        // Walks from the nearest gateway outward. Gateway i is included only if the hop after it
        // jumps through its gateway; that hop is gateway i+1, or this store for the last gateway.
        // Example: [A, B] where this store uses proxy jump but B does not gives [B]. The first hop
        // that does not jump ends the walk.
        for (int i = gateways.size() - 1; i >= 0; i--) {
            var nextUsesProxyJump =
                    i == gateways.size() - 1 ? useGatewayWithProxyJump() : gateways.get(i + 1).useGatewayWithProxyJump();
            var current = gateways.get(i);
            if (!nextUsesProxyJump) {
                break;
            }

            actualGateways.addFirst(current);
        }
        return actualGateways;
    }

    /**
     * Same as {@link #getRawProxyJumpServerChain()}, but only returns the usable part of the chain.
     */
    public List<SshBaseStore<?>> getEffectiveProxyJumpServerChain() {
        var raw = getRawProxyJumpServerChain();
        var usable = new ArrayList<SshBaseStore<?>>();
        // raw is ordered outermost first, so a gateway that cannot proxy jump drops both itself
        // and every gateway after it. Only the outer prefix remains.
        for (SshBaseStore<?> gateway : raw) {
            if (!gateway.canUseWithProxyJump()) {
                break;
            }
            usable.add(gateway);
        }
        return usable;
    }

    @SneakyThrows
    protected void checkValidGatewayChain() {
        // Skips the check while storage reports that its entries are unavailable.
        if (!DataStorage.get().isEntriesAvailable()) {
            return;
        }

        var gateways = getGatewayChain();
        var valid = true;
        // Scans from outermost to innermost. Once a hop does not use proxy jump, valid stays
        // false, and any later hop that does use it fails. Example: with [A, B], B not jumping
        // through A and this store jumping through B, valid becomes false at i = 0 and the check
        // throws at i = 1. The exception is preconfigured with the gateway documentation link
        // before it is thrown.
        for (int i = 0; i < gateways.size(); i++) {
            var nextUsesProxyJump =
                    i == gateways.size() - 1 ? useGatewayWithProxyJump() : gateways.get(i + 1).useGatewayWithProxyJump();
            if (nextUsesProxyJump) {
                if (!valid) {
                    var t = new ValidationException(AppI18n.get("invalidSshGatewayChain"));
                    ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(t)
                            .documentationLink(DocumentationLink.SSH_GATEWAYS));
                    throw t;
                }
            } else {
                valid = false;
            }
        }
    }

    private boolean canUseWithProxyJump() {
        // Internal mode rules out proxy jump for every store.
        if (SshShellControlConfig.isInternalMode()) {
            return false;
        }

        // A store with no gateway, or with only the local machine as its gateway, counts as usable
        // for proxy jump.
        if (getTunnelGateway() == null || getTunnelGateway().equals(DataStorage.get().local().ref())) {
            return true;
        }

        // Otherwise, the store's own gateway must lie in its raw proxy-jump chain. The contains
        // check relies on the generated equals of the gateway stores.
        return getRawProxyJumpServerChain().contains(getTunnelGateway().getStore());
    }

    @Override
    public SshTunnelSession createTunnelSession(SshTunnelStore localTunnelArguments) {
        // The supplier defers starting the gateway tunnel and building the config until the
        // session creates its control.
        return SshTunnelSession.create(localTunnelArguments, () -> {
            startGatewayTunnelIfNeeded();

            var baseConfig = buildShellControlConfig("ssh");
            var config = baseConfig.toBuilder().tunnelArguments(localTunnelArguments.toTunnelArguments()).build();
            // When reaching the gateway needs a local tunnel but the gateway cannot host one,
            // creating the control fails instead of connecting.
            if (requiresLocalGatewayTunnel() && shouldTunnelToGatewayHost() && !canTunnelToGatewayHost()) {
                throw new UnsupportedOperationException("Intermediate system " + getTunnelGateway().get().getName()
                        + " does not support tunneling");
            }
            return SshRecoveringControl.create(createBaseShellControl(), config);
        });
    }

    SshShellControlConfig buildShellControlConfig(String baseExecutable) {
        return SshShellControlConfig.builder()
                .baseExecutable(baseExecutable)
                .baseCommand((shellControl, commandBuilder) -> buildBaseCommand())
                .additionalConfig(buildBaseConfig().orElse(null))
                .displayHostName(getHostAddress().equals(HostAddress.empty()) ? null : getHostAddress().get())
                .password(getPassword())
                .identity(getIdentityStrategy())
                .checkLocalhostKey(false)
                .forwardX11(hasX11Forward())
                .noInteraction(dontInteractWithSystem())
                .additionalOptions(getAdditionalOptions())
                .secretId(() -> this.getSelfEntry().getUuid())
                .sourceStore(this)
                .isForwardedToLocalhost(usesGatewayTunnelSession())
                .jumpServers(getEffectiveProxyJumpServerChain())
                .build();
    }

    protected ShellControl createBaseShellControl() {
        // The SSH client runs as a local process; subclasses can override this method to use
        // another control.
        return ProcessControlProvider.get().createLocalProcessControl(true);
    }

    @Override
    public boolean supportsDesktopAccess() {
        return hasX11Forward();
    }

    @Override
    public void runDesktopApplication(String displayName, DesktopApplicationStore store) throws Exception {
        // Commands go through the singleton session's shell control, so the session is started
        // first.
        startSessionIfNeeded();
        ShellControl pc = ((ShellSession) getSession()).getShellControl();
        pc.command(store.getFullCommand()).execute();
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        // Until a dialect has been detected, desktop commands assume bash.
        if (getState().getShellDialect() != null) {
            return getState().getShellDialect();
        }

        return ShellDialects.BASH;
    }

    protected abstract boolean dontInteractWithSystem();

    protected abstract boolean hasX11Forward();

    @Override
    public abstract DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway();

    public abstract boolean useGatewayWithProxyJump();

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
        // Gateway tunnels and proxy jump exclude each other, and the developer preference turns
        // gateway tunnels off entirely.
        return !AppPrefs.get().developerDisableSshTunnelGateways().getValue() && !useGatewayWithProxyJump();
    }

    @Override
    public abstract HostAddress getHostAddress();

    public abstract UsernameStrategy getUser();

    public abstract int getPort();

    protected abstract CommandBuilder buildBaseCommand() throws JsonProcessingException;

    protected Optional<SshConfig> buildBaseConfig() {
        return Optional.empty();
    }

    protected abstract SshIdentityStrategy getIdentityStrategy();

    public String toSummary() {
        return ((getUser().getFixedUsername()
                        .map(s -> s + "@")
                        .orElse(""))
                + (getHostAddress() != null ? DataStoreFormatter.formatHostName(
                        getHostAddress().get(), Integer.MAX_VALUE)
                        : "?")
                + ":"
                + getPort());
    }

    protected String getEffectiveHostName() {
        // With a gateway tunnel session, the server is reached through the local forward, so the
        // host and port become localhost and the local tunnel port.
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

    public abstract SecretRetrievalStrategy getPassword();

    protected SshConfig getAdditionalOptions() {
        return null;
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlFunction(){

            private final SshBaseStore<?> owner = SshBaseStore.this;
            @Override
            public ShellControl control() throws JsonProcessingException {
                // The gateway tunnel is started before the config is built, because
                // buildShellControlConfig reads whether a gateway tunnel session is in use.
                owner.startGatewayTunnelIfNeeded();
                // Picks the sftp client as the base executable when the detected dialect is the
                // SFTP-only one and the store may interact with the system; otherwise it uses ssh.
                var disableSftp = owner.getState().getShellDialect() instanceof UnsupportedShellDialect.SftpDialect
                        && !owner.dontInteractWithSystem();
                var baseConfig = buildShellControlConfig(disableSftp ? "sftp" : "ssh");
                var sc = SshRecoveringControl.create(owner.createBaseShellControl(), baseConfig);
                return sc;
            }
        };
    }

    @Override
    public FileSystem createFileSystem() throws Exception {
        // SFTP replaces the shell-based file system when the shell dialect is unsupported, when
        // the store must not interact with the system, or when a TTY state other than NONE was
        // recorded.
        var disableSftp = getState().getShellDialect() instanceof UnsupportedShellDialect
                || dontInteractWithSystem()
                || (getState().getTtyState() != null && getState().getTtyState() != ShellTtyState.NONE);
        if (disableSftp) {
            return createSftpFileSystem();
        }
        return ShellStore.super.createFileSystem();
    }

    @Override
    public FileSystem createSftpFileSystem() throws JsonProcessingException {
        startGatewayTunnelIfNeeded();
        var baseConfig = buildShellControlConfig("sftp");
        var sc = SshRecoveringControl.create(createBaseShellControl(), baseConfig);
        // Each call builds a new recovering control for the returned file system.
        return new SftpFileSystem(sc);
    }
}
