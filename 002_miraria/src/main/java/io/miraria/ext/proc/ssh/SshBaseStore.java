/*
 * Shared base for SSH-backed stores: it turns a subclass's abstract connection settings into one
 * SshShellControlConfig, which serves shell sessions, port tunnels and SFTP file systems alike.
 * Each of those paths first calls startGatewayTunnelIfNeeded and then wraps a local process
 * control in SshProcessControl with that config. Tunnel gateways that are themselves SSH stores
 * form a chain; the chain methods pick which hops become ProxyJump servers, and
 * checkValidGatewayChain rejects chains where a ProxyJump hop sits closer than a tunnelled one.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.FileSystem;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.process.ShellTtyState;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.AccessScopeDependencyStore;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellSession;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.util.DataStoreFormatter;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.ValidationException;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.host.HostAddressIdentityStore;
import io.miraria.ext.base.host.HostAddressTunnelStore;
import io.miraria.ext.base.identity.IdentitySwitchStore;
import io.miraria.ext.proc.ProcessStoreMarker;
import io.miraria.ext.proc.dialect.MarkerDialect;
import io.miraria.ext.proc.tunnel.SshLocalTunnelStore;
import io.miraria.ext.proc.tunnel.SshTunnelHost;
import io.miraria.ext.proc.tunnel.SshTunnelSession;
import io.miraria.ext.proc.tunnel.SshTunnelStore;
import io.miraria.ext.proc.vm.VmSftpStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@EqualsAndHashCode
@ToString
public abstract class SshBaseStore<T extends ShellStoreState>
        implements AccessScopeDependencyStore,
                NetworkTunnelStore,
                SelfReferentialStore,
                ShellStore,
                SingletonSessionStore<ShellSession>,
                StatefulDataStore<T>,
                DesktopBaseStore,
                HostAddressIdentityStore,
                HostAddressTunnelStore,
                IdentitySwitchStore,
                ProcessStoreMarker,
                SshTunnelHost,
                VmSftpStore {

    /**
     * Both parent finalizers must run: the finally block keeps the ProcessStoreMarker step running
     * when the ShellStore step throws, and SneakyThrows lets checked exceptions escape without a
     * throws clause.
     */
    @Override
    @SneakyThrows
    public void finalizeStore() {
        try {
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

    /**
     * Builds a config host alias from the entry name, where every non-word character becomes "_".
     * For example, "my host-1" becomes "my_host_1_miraria". Stores not registered in storage get
     * "config_miraria".
     */
    protected String distinctConfigHostName() {
        var s = getSelfEntry();
        var base = DataStorage.get().getStoreEntries().contains(s) ? s.getName().replaceAll("\\W", "_") : "config";
        return base + "_miraria";
    }

    public abstract SshConfig toConfigHost();

    @Override
    public DataStoreEntryRef<?> getNetworkParent() {
        // Only the tunnel gateway counts as the network parent; the separate getGateway reference
        // used for proxy commands does not.
        if (getTunnelGateway() != null) {
            return getTunnelGateway().asNeeded();
        }

        return null;
    }

    @Override
    public boolean requiresTunnel() {
        return true;
    }

    @Override
    public HostAddress getTunnelHostName() {
        return getHostAddress();
    }

    @Override
    public boolean isLocallyTunnelable() {
        // Uses the same flag that sets noInteraction in the SSH config.
        return !dontInteractWithSystem();
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int originPort, int remotePort, String remoteAddress) {
        // Wraps the ports and address in a local-forward tunnel store and reuses the
        // SshTunnelStore overload, so both entry points share one session path.
        return createTunnelSession(SshLocalTunnelStore.builder()
                .originPort(originPort)
                .remotePort(remotePort)
                .remoteAddress(remoteAddress)
                .build());
    }

    /**
     * Follows tunnel gateways outward while each is an SshBaseStore, inserting at the front, so
     * the list runs from the farthest hop to the direct gateway. Example: this -> B -> A, where A
     * has no SSH gateway, gives [A, B]; a non-SSH or absent gateway ends the walk.
     */
    private List<SshBaseStore<?>> getGatewayChain() {
        var list = new ArrayList<SshBaseStore<?>>();
        SshBaseStore<?> anchor = this;
        while (anchor.getTunnelGateway() != null
                && anchor.getTunnelGateway() != null
                && anchor.getTunnelGateway().getStore() instanceof SshBaseStore<?> sbs) {
            list.addFirst(sbs);
            anchor = sbs;
        }
        return list;
    }

    /**
     * Walks from the direct gateway outward, keeping each hop while the store in front of it (this
     * for the last element, otherwise the next element) uses ProxyJump, and stops at the first
     * tunnelled hop. With [A, B]: if this uses ProxyJump but B does not, the result is [B]; if
     * this does not, it is empty.
     */
    public List<SshBaseStore<?>> getRawProxyJumpServerChain() {
        var gatewayChain = getGatewayChain();
        var list = new ArrayList<SshBaseStore<?>>();
        for (int i = gatewayChain.size() - 1; i >= 0; i--) {
            var right = i == gatewayChain.size() - 1 ? useGatewayWithProxyJump() : gatewayChain.get(i + 1).useGatewayWithProxyJump();
            var self = gatewayChain.get(i);
            if (right) {
                list.addFirst(self);
            } else {
                break;
            }
        }
        return list;
    }

    public List<SshBaseStore<?>> getEffectiveProxyJumpServerChain() {
        // Keeps hops in farthest-first order until the first one canUseWithProxyJump rejects; that
        // hop and every closer one are dropped.
        var chain = getRawProxyJumpServerChain();
        var list = new ArrayList<SshBaseStore<?>>();
        for (var ssh : chain) {
            if (!ssh.canUseWithProxyJump()) {
                break;
            }

            list.add(ssh);
        }
        return list;
    }

    @SneakyThrows
    protected void checkValidGatewayChain() {
        if (!DataStorage.get().isEntriesAvailable()) {
            return;
        }

        var gatewayChain = getGatewayChain();
        var foundFirst = false;
        // Scans from the farthest hop toward this store: once a hop is reached without ProxyJump,
        // any closer hop using ProxyJump throws a ValidationException carrying the SSH gateways
        // documentation link. So B tunnelling to A while this jumps through B fails, while B
        // jumping through A and this tunnelling to B passes.
        for (int i = 0; i < gatewayChain.size(); i++) {
            var right = i == gatewayChain.size() - 1 ? useGatewayWithProxyJump() : gatewayChain.get(i + 1).useGatewayWithProxyJump();
            if (right) {
                if (foundFirst) {
                    var t = new ValidationException(AppI18n.get("invalidSshGatewayChain"));
                    ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(t).documentationLink(DocumentationLink.SSH_GATEWAYS));
                    throw t;
                }
            } else {
                foundFirst = true;
            }
        }
    }

    /**
     * A hop joins a ProxyJump chain only when SshCommands.isConfigEnabled() is false and either it
     * has no non-local tunnel gateway or it reaches its own direct gateway by ProxyJump too, which
     * the contains check on its raw chain tests.
     */
    private boolean canUseWithProxyJump() {
        if (SshCommands.isConfigEnabled()) {
            return false;
        }

        if (!hasTunnelGateway()) {
            return true;
        }

        return getRawProxyJumpServerChain().contains(getTunnelGateway().getStore());
    }

    @Override
    public SshTunnelSession createTunnelSession(SshTunnelStore tunnelStore) {
        // The supplier builds the tunnel process on demand: gateway tunnel first, then an ssh
        // config extended with the tunnel store's arguments.
        return SshTunnelSession.create(tunnelStore, () -> {
            startGatewayTunnelIfNeeded();

            var baseConfig = buildShellControlConfig("ssh");
            var tunnelConfig = baseConfig.toBuilder()
                    .tunnelArguments(tunnelStore.toTunnelArguments())
                    .build();
            // Fails when a local gateway tunnel is required and wanted but the intermediate system
            // cannot provide one; the message names the gateway entry.
            if (requiresLocalGatewayTunnel()
                    && shouldTunnelToGatewayHost()
                    && !canTunnelToGatewayHost()) {
                throw new UnsupportedOperationException(
                        "Intermediate system " + getTunnelGateway().get().getName() + " does not support tunneling");
            }
            return SshProcessControl.create(createBaseShellControl(), tunnelConfig, null);
        });
    }

    SshShellControlConfig buildShellControlConfig(String baseCommand) {
        // The base command and secret id are passed as suppliers rather than evaluated here. An
        // empty host address yields no display name, and jumpServers gets only the effective
        // ProxyJump chain.
        var inner = SshShellControlConfig.builder()
                .baseExecutable(baseCommand)
                .baseCommand(() -> buildBaseCommand())
                .additionalConfig(buildBaseConfig().orElse(null))
                .displayHostName(getHostAddress().equals(HostAddress.empty()) ? null : getHostAddress().get())
                .password(getPassword())
                .identity(getIdentityStrategy())
                .checkLocalhostKey(false)
                .forwardX11(hasX11Forward())
                .noInteraction(dontInteractWithSystem())
                .additionalOptions(getAdditionalOptions())
                .disableInitTimeout(disableShellInitTimeout())
                .secretId(() -> getSelfEntry().getUuid())
                .sourceStore(this)
                .isForwardedToLocalhost(usesGatewayTunnelSession())
                .jumpServers(getEffectiveProxyJumpServerChain());
        // Only the plain gateway, not the tunnel gateway, can supply a proxy command; it is built
        // per shell control and targets the effective host and port, which become localhost and
        // the local tunnel port when a gateway tunnel session is used.
        if (getGateway() != null && getGateway().getStore() instanceof ProxyCommandStore proxyStore) {
            inner.proxyCommand(CommandBuilder.of()
                    .add(shellControl -> {
                        return proxyStore.getProxyCommand(getEffectiveHostName(), getEffectivePort())
                                .buildFull(shellControl);
                    }));
        } else {
            inner.proxyCommand(null);
        }
        return inner.build();
    }

    protected ShellControl createBaseShellControl() {
        return ProcessControlProvider.get().createLocalProcessControl(true);
    }

    @Override
    public boolean supportsDesktopAccess() {
        return hasX11Forward();
    }

    @Override
    public void runDesktopApplication(String id, DesktopApplicationStore app) throws Exception {
        startSessionIfNeeded();
        var sc = getSession().getShellControl();
        sc.command(app.getFullCommand()).execute();
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        if (getState().getShellDialect() != null) {
            return getState().getShellDialect();
        }

        // Fall back to bash when the dialect is not known yet
        return ShellDialects.BASH;
    }

    protected abstract boolean dontInteractWithSystem();

    protected abstract boolean hasX11Forward();

    public abstract SecretRetrievalStrategy getPassword();

    public abstract DataStoreEntryRef<?> getGateway();

    public abstract DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway();

    public boolean hasTunnelGateway() {
        // A gateway equal to the local machine's entry is treated here as no tunnel gateway.
        return getTunnelGateway() != null
                && !getTunnelGateway().equals(DataStorage.get().local().ref());
    }

    public abstract boolean useGatewayWithProxyJump();

    public abstract boolean disableShellInitTimeout();

    public String getGatewayTunnelTargetIp() {
        return getHostAddress().get();
    }

    public int getGatewayTunnelTargetPort() {
        return getPort();
    }

    public boolean shouldTunnelToGatewayHost() {
        // Gateway tunnelling is off when the developer preference disables SSH tunnel gateways or
        // when the gateway is reached by ProxyJump, since ssh itself then routes through it.
        if (AppPrefs.get().developerDisableSshTunnelGateways().getValue()) {
            return false;
        }

        if (useGatewayWithProxyJump()) {
            return false;
        }

        return true;
    }

    public abstract HostAddress getHostAddress();

    public abstract UsernameStrategy getUser();

    public abstract int getPort();

    protected abstract CommandBuilder buildBaseCommand() throws ProcessOutputException;

    protected Optional<SshConfig> buildBaseConfig() {
        return Optional.empty();
    }

    protected abstract SshIdentityStrategy getIdentityStrategy();

    public String toSummary() {
        // A fixed user "root", host "host" and port 22 give "root@host:22"; without a fixed user
        // it is "host:22", and a null host address prints "?".
        var user = getUser().getFixedUsername().map(s -> s + "@").orElse("");
        var hostName = getHostAddress() != null
                ? DataStoreFormatter.formatHostName(getHostAddress().get(), Integer.MAX_VALUE)
                : "?";
        return user + hostName + ":" + getPort();
    }

    protected String getEffectiveHostName() {
        // When a gateway tunnel session forwards the connection, ssh connects to localhost on the
        // local tunnel port instead of the real host; getEffectivePort mirrors this choice.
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
            private final SshBaseStore<?> base = SshBaseStore.this;

            @Override
            public ShellControl control() throws ProcessOutputException {
                // Each call starts the gateway tunnel if needed and builds a fresh config; the
                // sftp executable replaces ssh when the stored dialect is the SFTP marker and the
                // store may interact with the system.
                base.startGatewayTunnelIfNeeded();

                var requiresSftpForReliableShell = base.getState().getShellDialect() instanceof MarkerDialect.Sftp
                        && !base.dontInteractWithSystem();
                var program = requiresSftpForReliableShell ? "sftp" : "ssh";
                var baseConfig = base.buildShellControlConfig(program);
                return SshProcessControl.create(base.createBaseShellControl(), baseConfig, null);
            }
        };
    }

    @Override
    public FileSystem createFileSystem() throws Exception {
        // Use SFTP unless a plain shell without a tty is available
        var sftpForReliableShell = getState().getShellDialect() instanceof MarkerDialect
                || dontInteractWithSystem()
                || (getState().getTtyState() != null && getState().getTtyState() != ShellTtyState.NONE);
        // Any marker dialect, a no-interaction store, or a known tty state other than NONE selects
        // SFTP; an unknown (null) tty state alone does not.
        if (sftpForReliableShell) {
            return createSftpFileSystem();
        }
        return ShellStore.super.createFileSystem();
    }

    @Override
    public FileSystem createSftpFileSystem() throws ProcessOutputException {
        startGatewayTunnelIfNeeded();

        var baseConfig = buildShellControlConfig("sftp");
        var fsRef = new AtomicReference<SftpFileSystem>();
        // The callback needs the file system, which can only be built from proc, so it reads it
        // through fsRef and must not run before fsRef is set below. It starts the stderr reader,
        // runs "help" and then reads the working directory.
        var proc = SshProcessControl.create(createBaseShellControl(), baseConfig, () -> {
            fsRef.get().startStderrReader();
            fsRef.get().executeCommand("help",true, false);
            fsRef.get().updateWorkingDirectory();
        });
        fsRef.set(new SftpFileSystem(proc));
        return fsRef.get();
    }
}
