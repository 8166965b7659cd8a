/*
 * Connects to a VM guest over SSH, either directly from the local machine or through a local
 * tunnel to the hypervisor host acting as a gateway. The configured fields (custom IP, port,
 * identity, X11 forwarding, extra options, gateway opt-out) feed createBaseSshConfig. Each
 * connection path extends that config with its own "-p port user@host" base command.
 * getEffectiveIp is the common address source for guest shells, SFTP, tunnels and the gateway
 * target. Paths that may use the gateway call startGatewayTunnelIfNeeded before they read the
 * local tunnel port.
 */
package io.miraria.ext.proc.vm;

import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellSession;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.UserScopeStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.GatewayTunnelStore;
import io.miraria.ext.proc.ssh.SshConfig;
import io.miraria.ext.proc.ssh.SshConfigUtil;
import io.miraria.ext.proc.ssh.SshFileSystem;
import io.miraria.ext.proc.ssh.SshShellControlConfig;
import io.miraria.ext.proc.ssh.ShellControls;
import io.miraria.ext.proc.tunnel.PortForwardParams;
import io.miraria.ext.proc.tunnel.TunnelCapableStore;
import io.miraria.ext.proc.tunnel.TunnelParams;
import io.miraria.ext.proc.tunnel.TunnelSession;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode
@ToString
public abstract class VmSshStore<T extends VmState>
        implements NetworkTunnelStore,
                SelfReferentialStore,
                UserScopeStore,
                DesktopBaseStore,
                GatewayTunnelStore,
                TunnelCapableStore,
                VmSftpStore,
                VmStore<T> {

    /**
     * Optional user-chosen address. When present and enabled it replaces the IP recorded in the VM
     * state (see getEffectiveIp).
     */
    protected final VmCustomIp customIp;
    /**
     * Null means the SSH default: every caller here substitutes 22 for a null port.
     */
    protected final Integer port;
    protected final IdentityValue identity;
    protected final Boolean forwardX11;
    protected final String additionalOptions;
    /**
     * Null is treated like false, so the gateway is used unless this is TRUE (see
     * shouldTunnelToGatewayHost).
     */
    protected final Boolean dontUseGateway;

    @Override
    public String getSftpUser() {
        // Only a fixed username from the identity is returned. If the identity has none, the
        // optional is empty and the SFTP user is null.
        return identity.unwrap().getUsername().getFixedUsername().orElse(null);
    }

    @Override
    public String getSftpHostAddress() {
        return getHostAddress().get();
    }

    @Override
    public int getSftpPort() {
        // For example, a null port gives 22, and a configured 2222 gives 2222.
        return getPort() != null ? getPort() : 22;
    }

    @Override
    public HostAddress getHostAddress() {
        var ip = getEffectiveIp();
        // With no known IP the address is HostAddress.empty() rather than null.
        return ip != null
                ? HostAddress.of(ip)
                : HostAddress.empty();
    }

    @Override
    public boolean supportsDesktopAccess() {
        // The X11 forwarding flag doubles as the desktop-access switch, and null counts as off.
        return forwardX11 != null ? forwardX11 : false;
    }

    @Override
    public void runDesktopApplication(String command, DesktopApplicationStore store) throws Exception {
        // The session must exist before its shell control is taken. The command executed is the
        // one the DesktopApplicationStore builds.
        startSessionIfNeeded();
        var sc = ((ShellSession) getSession()).getShellControl();
        sc.executeSimpleCommand(store.getFullCommand());
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        // Falls back to bash when the guest's dialect is not yet in the state, for example before
        // any successful guest shell init.
        return getState().getShellDialect() != null ? getState().getShellDialect() : ShellDialects.BASH;
    }

    @Override
    public boolean isPerUser() {
        return identity.isPerUser();
    }

    @Override
    public TunnelSession createTunnelSession(TunnelParams params) {
        // The supplier runs when the tunnel session starts, so the gateway tunnel is started
        // lazily and the target is chosen at that moment.
        return TunnelSession.create(params, () -> {
            startGatewayTunnelIfNeeded();

            // With an active gateway tunnel, the SSH client connects to localhost on the tunnel's
            // local port, which leads to the VM. Otherwise it connects straight to the effective
            // IP on the configured port (22 if unset).
            var targetIp = isGatewayTunnelSessionActive() ? "localhost" : getEffectiveIp();
            var targetPort = isGatewayTunnelSessionActive() ? getLocalGatewayTunnelPort() : getPort() != null ? getPort() : 22;
            var config = createBaseSshConfig("ssh").toBuilder()
                    .baseCommand((shellControl, d) -> {
                        return CommandBuilder.of()
                                .add("-p", targetPort + "")
                                .addQuoted(getIdentity()
                                                           .unwrap()
                                                           .getUsername()
                                                           .retrieveUsername() + "@"
                                                   + targetIp);
                    })
                    .tunnelArguments(params.toTunnelArguments())
                    .build();

            if (requiresLocalGatewayTunnel() && shouldTunnelToGatewayHost()) {
                // If tunneling through the gateway is wanted but the intermediate host cannot
                // tunnel, this fails and names that host in the message.
                if (!canTunnelToGatewayHost()) {
                    throw new UnsupportedOperationException(
                            "Intermediate system " + getGateway().get().getName() + " does not support tunneling");
                }

                return ShellControls.create(ProcessControlProvider.get().createLocalProcessControl(true), config);
            } else {
                return ShellControls.create(ProcessControlProvider.get().createLocalProcessControl(true), config);
            }
        });
    }

    @Override
    public DataStoreEntryRef<?> getNetworkParent() {
        // The hypervisor host acts as the network parent. Without one, there is no parent.
        return getHypervisorHost() != null ? getHypervisorHost().asNeeded() : null;
    }

    @Override
    public String getTunnelHostName() {
        var ip = getEffectiveIp();
        // Falls back to the placeholder "unknown" so the tunnel host name is never null.
        return ip != null ? ip : "unknown";
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int localPort, int remotePort, String hostName) {
        // Maps the plain local port, remote port and host form onto the PortForwardParams overload
        // above.
        return createTunnelSession(PortForwardParams.builder()
                .originPort(localPort)
                .remotePort(remotePort)
                .remoteAddress(hostName)
                .build());
    }

    public String getEffectiveIp() {
        // The custom IP wins only when it is present and enabled. Otherwise the IP from the VM
        // state is used, which may be null.
        if (getCustomIp() != null && getCustomIp().use()) {
            return getCustomIp().getIp();
        }

        return getState().getIp();
    }

    @Override
    public void checkComplete() throws Throwable {
        // The hypervisor host must exist and be a shell store, because it is both gateway and
        // network parent. Its own completeness is checked as well.
        Validators.nonNull(getHypervisorHost());
        Validators.isType(getHypervisorHost(), ShellStore.class);
        getHypervisorHost().getStore().checkComplete();

        // The identity must be set and must pass the user, password and SSH identity checks before
        // a connection is attempted.
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();

        // Parses the additional options so that any error parse raises surfaces during the
        // completeness check.
        SshConfig.parse(additionalOptions);
    }

    @SneakyThrows
    @Override
    public ShellControl createGuestShell() {
        var config = createBaseSshConfig("ssh");

        // Direct path: the IP is read once here, so the base command keeps the address that was
        // current when the shell was created.
        if (!usesGatewayTunnelSession()) {
            var ip = getEffectiveIp();
            var sshConfig = config.toBuilder()
                    .baseCommand((shellControl, d) -> {
                        return CommandBuilder.of()
                                .add("-p", (getPort() != null ? getPort() : 22) + "")
                                .addQuoted(getIdentity()
                                                   .unwrap()
                                                   .getUsername()
                                                   .retrieveUsername() + "@" + ip);
                    })
                    .build();
            var sc = ShellControls.create(ProcessControlProvider.get().createLocalProcessControl(true), sshConfig);
            return sc;
        }

        // Gateway path: the tunnel is started first so that its local port is available below.
        startGatewayTunnelIfNeeded();

        var hostConn = getHypervisorHost().getStore().getOrStartSession();
        var port = getPort() != null ? getPort() : 22;
        // Reachability is probed from the hypervisor host's session, not locally. An unreachable
        // VM raises an expected error listing likely network causes.
        var reachabe = SshConfigUtil.isReachable(hostConn, getEffectiveIp(), port);
        if (!reachabe) {
            throw ErrorEventFactory.expected(new IllegalStateException("Unable to connect to tunneled VM interface at "
                    + getEffectiveIp() + " on hypervisor gateway host " + getGateway()
                            .get()
                            .getName() + ", port " + port + ".\n\nIs the VM started up and running correctly, "
                    + "is the VM IP reachable from the hypervisor host, are you using a firewall setup that "
                    + "blocks tunnel "
                    + "connections, do you have separated VM networks, or have another network customization "
                    + "set up? You can try to set a custom IP/hostname"
                    + " for this VM or attempt to adjust your firewall setup."));
        }

        // The SSH client targets localhost on the tunnel's local port, which forwards to the VM's
        // effective IP and port.
        var targetPort = getLocalGatewayTunnelPort();
        var sshConfig = config.toBuilder()
                .baseCommand((shellControl, d) -> {
                    return CommandBuilder.of()
                            .add("-p", targetPort + "")
                            .addQuoted(getIdentity()
                                               .unwrap()
                                               .getUsername()
                                               .retrieveUsername() + "@localhost");
                })
                .build();
        var sc = ShellControls.create(ProcessControlProvider.get().createLocalProcessControl(true), sshConfig);
        return sc;
    }

    private SshShellControlConfig createBaseSshConfig(String ex) {
        // Shared settings for every connection. The display name stays the VM IP even when the
        // real target is localhost. Localhost key checking is off, and isForwardedToLocalhost
        // reflects gateway use. The secret id is resolved lazily from this store's own entry UUID.
        var config = SshShellControlConfig.builder()
                .baseExecutable(ex)
                .displayHostName(getEffectiveIp())
                .password(identity.unwrap().getPassword())
                .identity(identity.unwrap().getSshIdentity())
                .checkLocalhostKey(false)
                .forwardX11(forwardX11 != null ? forwardX11 : false)
                .additionalOptions(SshConfig.parse(additionalOptions))
                .isForwardedToLocalhost(usesGatewayTunnelSession())
                .secretId(() -> getSelfEntry().getUuid())
                .sourceStore(this);
        return config.build();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getGateway() {
        return getHypervisorHost() != null ? getHypervisorHost().asNeeded() : null;
    }

    @Override
    public String getGatewayTunnelTargetIp() {
        return getEffectiveIp();
    }

    @Override
    public int getGatewayTunnelTargetPort() {
        // Same default as elsewhere: 22 when no port is configured.
        return port != null ? getPort() : 22;
    }

    @Override
    public boolean shouldTunnelToGatewayHost() {
        // The gateway is used unless the developer preference disables SSH tunnel gateways
        // globally or dontUseGateway is TRUE for this VM.
        return !AppPrefs.get().developerDisableSshTunnelGateways().getValue()
                && (dontUseGateway == null || !dontUseGateway);
    }

    @Override
    public FileSystem createSftpFileSystem() {
        // The tunnel is started before the base command runs, so usesGatewayTunnelSession and the
        // local tunnel port reflect it.
        startGatewayTunnelIfNeeded();

        var config = createBaseSshConfig("sftp").toBuilder().baseCommand((shellControl, d) -> {
            // The target is picked when the base command is built: localhost and the local tunnel
            // port when the gateway is used, otherwise the effective IP and the configured port
            // (22 if unset).
            var ip = !usesGatewayTunnelSession() ? getEffectiveIp() : "localhost";
            var actualPort = !usesGatewayTunnelSession() ? getPort() != null ? getPort() : 22 : getLocalGatewayTunnelPort();
            return CommandBuilder.of()
                  .add("-p", actualPort + "")
                  .addQuoted(getIdentity()
                          .unwrap()
                          .getUsername()
                          .retrieveUsername() + "@" + ip);
        }).build();
        var sc = ShellControls.create(ProcessControlProvider.get().createLocalProcessControl(true), config);
        // The file system wraps the sftp-based shell control built above.
        return new SshFileSystem(sc);
    }
}
