/*
 * Subclasses supply the host, port, user, password, identity, gateway and flags, and this class
 * turns them into an SshShellControlConfig that runs a local ssh or sftp process. Gateway
 * references are followed into a chain of SSH stores. The run of jump servers closest to this
 * store is passed as jump servers, while other gateways are reached through a local gateway
 * tunnel. Shell controls, tunnel sessions, SFTP file systems and desktop applications are all
 * built from that config. The stored shell dialect and TTY state decide whether ssh or sftp is
 * used.
 */
package io.miraria.ext.proc.ssh;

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
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.proc.GatewayTunnelStore;
import io.miraria.ext.proc.dialect.sftp.SftpDialect;
import io.miraria.ext.proc.tunnel.PortForwardParams;
import io.miraria.ext.proc.tunnel.TunnelCapableStore;
import io.miraria.ext.proc.tunnel.TunnelParams;
import io.miraria.ext.proc.tunnel.TunnelSession;
import io.miraria.ext.proc.vm.VmSftpStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Base for SSH connection stores, authenticated by password or identity,
 * optionally reached through a gateway or a chain of jump servers.
 */
@SuperBuilder(toBuilder = true)
@EqualsAndHashCode
@ToString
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
                GatewayTunnelStore,
                TunnelCapableStore,
                VmSftpStore {

    @Override
    public String getSftpUser() {
        // Returns null when the user strategy has no fixed username, so SFTP URL matching then
        // succeeds only for URLs without user info.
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
        var entry = getSelfEntry();
        var containingEntry = DataStorage.get().getStoreEntries().contains(entry);
        // Example: an entry named "my host-1" gives "my_host_1_miraria", since every non-word
        // character becomes an underscore; an entry that is not in storage gives "config_miraria".
        var name = (containingEntry) ? entry.getName().replaceAll("\\W", "_") : "config";
        return name + "_miraria";
    }

    public abstract SshConfig toConfigHost();

    @Override
    public DataStoreEntryRef<?> getNetworkParent() {
        // Without a gateway the store has no network parent and null is returned.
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
        // Stores that must not interact with the system cannot be tunneled locally.
        return !dontInteractWithSystem();
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int originPort, int remotePort, String remoteAddress) {
        return createTunnelSession(PortForwardParams.builder()
                .originPort(originPort)
                .remotePort(remotePort)
                .remoteAddress(remoteAddress)
                .build());
    }

    /**
     * Walks the gateways outward from this store and inserts each at the front, so the outermost
     * gateway comes first and the direct gateway comes last. Example: this → A → B gives [B, A].
     * The walk stops at the first gateway that is not an SSH store.
     */
    private List<SshBaseStore<?>> getGatewayChain() {
        var list = new ArrayList<SshBaseStore<?>>();
        SshBaseStore<?> current = this;
        while (current.getGateway() != null && current.getGateway() != null) {
            var gw = current.getGateway().getStore();
            if (!(gw instanceof SshBaseStore<?> sshGw)) {
                break;
            }

            list.addFirst(sshGw);
            current = sshGw;
        }
        return list;
    }

    /**
     * Scans from the direct gateway outward and collects jump servers until it reaches the first
     * gateway that is not a jump server, keeping the outer-first order. Example: the chain [J1, N,
     * J2, J3] gives [J2, J3].
     */
    public List<SshBaseStore<?>> getJumpServerChain() {
        var chain = getGatewayChain();
        var l = new ArrayList<SshBaseStore<?>>();
        for (int i = chain.size() - 1; i >= 0; i--) {
            var jumpStore = chain.get(i);
            if (jumpStore.isJumpServer()) {
                l.addFirst(jumpStore);
            } else {
                break;
            }
        }
        return l;
    }

    @SneakyThrows
    protected void checkValidGatewayChain() {
        var chain = getGatewayChain();
        boolean nonJumpServerEncountered = false;
        for (SshBaseStore<?> store : chain) {
            if (!store.isJumpServer()) {
                nonJumpServerEncountered = true;
                continue;
            }

            if (nonJumpServerEncountered) {
                var exc = new ValidationException(AppI18n.get("invalidSshGatewayChain"));
                ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(exc)
                        .documentationLink(DocumentationLink.SSH_GATEWAYS));
                throw exc;
            }
        }
    }

    /**
     * Returns true only when the direct gateway is itself in the jump server chain. In that case
     * shouldTunnelToGatewayHost returns false.
     */
    private boolean useGatewayAsJumpServer() {
        if (getGateway() == null) {
            return false;
        }

        var jumpChain = getJumpServerChain();
        return jumpChain.contains(getGateway().getStore());
    }

    @Override
    public TunnelSession createTunnelSession(TunnelParams tunnelParams) {
        return TunnelSession.create(tunnelParams, () -> {
            // The gateway tunnel is started before the config is built, because the config records
            // whether the connection is forwarded through that tunnel.
            startGatewayTunnelIfNeeded();

            var base = buildShellControlConfig("ssh");
            var forwarded = base.toBuilder()
                    .tunnelArguments(tunnelParams.toTunnelArguments())
                    .build();

            // When a local gateway tunnel is required and should target the gateway host, a
            // gateway that cannot tunnel aborts the session, and the message names the gateway.
            if (requiresLocalGatewayTunnel()) {
                if (shouldTunnelToGatewayHost()) {
                    if (!canTunnelToGatewayHost()) {
                        throw new UnsupportedOperationException(
                                "Intermediate system " + getGateway().get().getName() + " does not support tunneling");
                    }
                }
            }

            return ShellControls.create(ProcessControlProvider.get().createLocalProcessControl(true), forwarded);
        });
    }

    /**
     * The base argument names the executable, "ssh" or "sftp". The secret id is supplied lazily
     * from this store's own entry, and the jump server chain and tunnel forwarding flag are taken
     * from the current gateway setup.
     */
    private SshShellControlConfig buildShellControlConfig(String base) {
        return SshShellControlConfig.builder()
                .baseExecutable(base)
                .baseCommand((shellControl, cmd) -> buildBaseCommand())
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
    }

    @Override
    public boolean supportsDesktopAccess() {
        return hasX11Forward();
    }

    @Override
    public void runDesktopApplication(String name, DesktopApplicationStore application) throws Exception {
        // The session must be running before its shell control can launch the application command.
        startSessionIfNeeded();
        var control = getSession().getShellControl();
        control.command(application.getFullCommand()).execute();
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        // Falls back to bash when the state has no detected dialect yet.
        return getState().getShellDialect() != null ? getState().getShellDialect() : ShellDialects.BASH;
    }

    protected abstract boolean dontInteractWithSystem();

    protected abstract boolean hasX11Forward();

    public abstract SecretRetrievalStrategy getPassword();

    @Override
    public abstract DataStoreEntryRef<NetworkTunnelStore> getGateway();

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
        // A developer preference turns off gateway tunnels entirely. Otherwise a tunnel to the
        // gateway host is used only when the gateway is not acting as a jump server.
        return !AppPrefs.get().developerDisableSshTunnelGateways().getValue() && !useGatewayAsJumpServer();
    }

    @Override
    public abstract HostAddress getHostAddress();

    public abstract UsernameStrategy getUser();

    public abstract int getPort();

    protected abstract CommandBuilder buildBaseCommand();

    public abstract boolean isJumpServer();

    protected Optional<SshConfig> buildBaseConfig() {
        return Optional.empty();
    }

    protected abstract SshIdentityStrategy getIdentityStrategy();

    public String toSummary() {
        // Example: fixed user "root", host "h" and port 22 give "root@h:22". Without a fixed user
        // the prefix is left out, and a null host address shows as "?".
        return getUser().getFixedUsername()
                // Prepend user if present
                .map(s -> s + "@")
                .orElse("")
                + (getHostAddress() != null
                        ? DataStoreFormatter.formatHostName(getHostAddress().get(), Integer.MAX_VALUE)
                        : "?")
                + ":" + getPort();
    }

    protected String getEffectiveHostName() {
        // When traffic goes through the local gateway tunnel, the connection targets localhost at
        // the tunnel's local port instead of the real host and port.
        return !usesGatewayTunnelSession() ? getHostAddress().get() : "localhost";
    }

    protected int getEffectivePort() {
        return !usesGatewayTunnelSession() ? getPort() : getLocalGatewayTunnelPort();
    }

    protected abstract boolean hasTunnels();

    protected SshConfig getAdditionalOptions() {
        return null;
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlFunction() {
            private SshBaseStore<?> store = SshBaseStore.this;

            @Override
            public ShellControl control() {
                // The tunnel is started before the config is built so the forwarding flag and the
                // effective endpoint agree.
                store.startGatewayTunnelIfNeeded();

                var dialect = store.getState().getShellDialect();
                // sftp is used only when the detected dialect is SFTP and the store may interact
                // with the system; otherwise ssh is used.
                var sftp = dialect instanceof SftpDialect && !store.dontInteractWithSystem();
                var base = store.buildShellControlConfig(sftp ? "sftp" : "ssh");
                return ShellControls.create(ProcessControlProvider.get().createLocalProcessControl(true), base);
            }
        };
    }

    @Override
    public FileSystem createFileSystem() throws Exception {
        var dialect = getState().getShellDialect();
        // A full shell file system is used only when the dialect is not SFTP, interaction is
        // allowed and the TTY state is null or NONE. Any other TTY state falls back to SFTP.
        var shellAccess = !(dialect instanceof SftpDialect)
                && !dontInteractWithSystem()
                && (getState().getTtyState() == null || getState().getTtyState() == ShellTtyState.NONE);
        return shellAccess ? ShellStore.super.createFileSystem() : createSftpFileSystem();
    }

    @Override
    public FileSystem createSftpFileSystem() {
        startGatewayTunnelIfNeeded();

        var base = buildShellControlConfig("sftp");
        var control =
                ShellControls.create(ProcessControlProvider.get().createLocalProcessControl(true), base);
        return new SshFileSystem(control);
    }
}
