/*
 * Models a virtual machine whose guest is reached over SSH, either directly at the VM's address or
 * through a local port forwarded via the hypervisor host acting as a gateway. The address comes
 * from an enabled custom IP, otherwise from the VM state, and the port falls back to 22 whenever
 * none is set. Guest shells and port tunnels both start from createBaseSshConfig and differ only
 * in the user@host and port of the ssh base command and in the tunnel arguments. Desktop
 * applications run through the store's own started session, and checkComplete validates the
 * hypervisor host, identity and options before any connection is made.
 */
package io.miraria.ext.proc.vm;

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
import io.miraria.ext.proc.SshConfig;
import io.miraria.ext.proc.ssh.SshConfigHost;
import io.miraria.ext.proc.ssh.SshShellControlConfig;
import io.miraria.ext.proc.ssh.SshShellControlFactory;
import io.miraria.ext.proc.ssh.SshSupport;
import io.miraria.ext.proc.tunnel.ProcessTunnelSession;
import io.miraria.ext.proc.tunnel.SshLocalTunnelStore;
import io.miraria.ext.proc.tunnel.SshTunnelStore;
import io.miraria.ext.proc.tunnel.TunnelHost;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Lombok generates getters, equals/hashCode, toString and a builder that subclasses extend;
 * toBuilder lets callers copy a store with some fields changed.
 */
@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode
@ToString
public abstract class VmSshStore<T extends VmState>
        implements NetworkTunnelStore,
                SelfReferentialStore,
                UserScopeStore,
                DesktopBaseStore,
                SshConfig,
                TunnelHost,
                VmStore<T> {

    /**
     * Only takes effect when its use() returns true; see getEffectiveIp.
     */
    protected final VmCustomIp customIp;

    /**
     * A null port means 22 in every place the port is read: the tunnel, the direct guest shell and
     * getGatewayTunnelTargetPort.
     */
    protected final Integer port;

    protected final IdentityValue identity;

    /**
     * Null is treated as false both for desktop access and in the SSH configuration.
     */
    protected final Boolean forwardX11;

    /**
     * Parsed once in checkComplete so malformed input fails early, and again each time an SSH
     * configuration is built.
     */
    protected final String additionalOptions;

    /**
     * Null or false allows tunnelling through the gateway; see shouldTunnelToGatewayHost.
     */
    protected final Boolean dontUseGateway;

    @Override
    public boolean supportsDesktopAccess() {
        // Null-safe unboxing, so an unset flag reports no desktop support.
        return forwardX11 != null ? forwardX11 : false;
    }

    @Override
    public void runDesktopApplication(String name, DesktopApplicationStore applicationStore) throws Exception {
        // The session must be started first, because the following cast relies on getSession
        // returning a ShellSession.
        startSessionIfNeeded();
        ShellSession s = ((ShellSession) getSession());
        ShellControl sc = s.getShellControl();
        sc.executeSimpleCommand(applicationStore.getFullCommand());
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        // The dialect is only recorded once a guest shell has initialized, so bash is used until
        // then.
        return getState().getShellDialect() != null ? getState().getShellDialect() : ShellDialects.BASH;
    }

    @Override
    public boolean isPerUser() {
        // Dereferences identity without a check; checkComplete is what requires it to be non-null.
        return identity.isPerUser();
    }

    @Override
    public ProcessTunnelSession createTunnelSession(SshTunnelStore store) {
        // The supplier is only called when the tunnel session starts, so gateway state and the
        // address are read at that moment, not here.
        return ProcessTunnelSession.of(store, () -> {
            // Ensure that tunnel gateway is up if needed
            this.startGatewayTunnelIfNeeded();
            // With an active gateway tunnel, ssh targets localhost at the forwarded port;
            // otherwise, for example with no custom IP and a null port, it targets the state IP on
            // port 22.
            var host = isGatewayTunnelSessionActive() ? "localhost" : getEffectiveIp();
            var port = isGatewayTunnelSessionActive()
                    ? getLocalGatewayTunnelPort()
                    : getPort() != null ? getPort() : 22;
            // Keeps the shared password, identity and options from the base configuration and adds
            // the forwarding arguments from the tunnel store.
            var base = createBaseSshConfig().toBuilder()
                    .baseCommand((shellControl, t) -> {
                        return CommandBuilder.of()
                                .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@" + host)
                                .add("-p", "" + port);
                    })
                    .tunnelArguments(store.toTunnelArguments())
                    .build();
            // When the gateway is both required and allowed, a gateway that cannot tunnel is
            // rejected with its name before any local process starts.
            if (requiresLocalGatewayTunnel() && shouldTunnelToGatewayHost()) {
                if (!canTunnelToGatewayHost()) {
                    throw new UnsupportedOperationException(
                            "Intermediate system " + getGateway().get().getName() + " does not support tunneling");
                }

                // The ssh client always runs as a local process; only its target host and port
                // change.
                var shellProvider = ProcessControlProvider.get().createLocalProcessControl(true);
                return SshShellControlFactory.create(shellProvider, base);
            }

            var shellProvider = ProcessControlProvider.get().createLocalProcessControl(true);
            return SshShellControlFactory.create(shellProvider, base);
        });
    }

    @Override
    public DataStoreEntryRef<?> getNetworkParent() {
        // Null when no hypervisor host is set.
        return getHypervisorHost() != null ? getHypervisorHost().asNeeded() : null;
    }

    @Override
    public String getTunnelHostName() {
        var effectiveIp = getEffectiveIp();
        // The placeholder is returned when neither an enabled custom IP nor a state IP is
        // available.
        return effectiveIp != null ? effectiveIp : "unknown";
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int localPort, int remotePort, String remoteAddress) {
        // Wraps the three values in a local-forward tunnel store and delegates to the overload
        // above.
        return createTunnelSession(SshLocalTunnelStore.builder()
                .originPort(localPort)
                .remotePort(remotePort)
                .remoteAddress(remoteAddress)
                .build());
    }

    public String getEffectiveIp() {
        // The custom IP wins only when present and enabled; a set but disabled custom IP still
        // yields the IP from the VM state.
        if (getCustomIp() != null && getCustomIp().use()) {
            return getCustomIp().getIp();
        }

        return getState().getIp();
    }

    @Override
    public void checkComplete() throws Throwable {
        // The host must exist and be a shell store before the cast below and its recursive check
        // can run.
        Validators.nonNull(getHypervisorHost());
        Validators.isType(getHypervisorHost(), ShellStore.class);

        ((ShellStore) getHypervisorHost().getStore()).checkComplete();

        // The checks cover the identity's user, password and SSH key in turn; the first failure
        // stops validation.
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();
        // The result is discarded; the call only serves to throw on options that cannot be parsed.
        SshConfigHost.parseAdditionalOptions(additionalOptions);
    }

    @Override
    @SneakyThrows
    public ShellControl createGuestShell() {
        var base = createBaseSshConfig();
        // The direct path connects straight to the VM address and skips the reachability probe
        // from the hypervisor.
        var direct = !usesGatewayTunnelSession();
        if (direct) {
            var host = getEffectiveIp();
            var config = base.toBuilder()
                    .baseCommand((shellControl, t) -> {
                        return CommandBuilder.of()
                                .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@" + host)
                                .add("-p", "" + (getPort() != null ? getPort() : 22));
                    })
                    .build();
            var shellProvider = ProcessControlProvider.get().createLocalProcessControl(true);
            return SshShellControlFactory.create(shellProvider, config);
        }

        // The tunnel is started before the probe so that the forwarded local port exists when the
        // ssh command runs.
        startGatewayTunnelIfNeeded();
        var hypervisorControl = ((ShellStore) getHypervisorHost().getStore()).getOrStartSession();

        // We need to test if we can to manually establish a connection
        // When connecting to a virtual machine from a hypervisor, this might not be possible due to firewalls or
        // different network settings in the hypervisor
        var port = getPort() != null ? getPort() : 22;
        // The probe runs in the hypervisor's shell, so it tests reachability from the hypervisor,
        // not from this machine.
        var reachable = SshSupport.isHostReachable(hypervisorControl, getEffectiveIp(), port);
        if (!reachable) {
            // Wrapped as an expected error carrying guidance for the user; no guest shell is
            // created.
            throw ErrorEventFactory.expected(
                    new IllegalStateException("Unable to connect to tunneled VM interface at " + getEffectiveIp()
                            + " on hypervisor gateway host " + getGateway().get().getName() + ", port " + port
                            + ".\n\n"
                            + "Is the VM running correctly, is the VM IP reachable from the hypervisor host, are you using a firewall setup that blocks tunnel connections, do you have separated VM networks, or have another network customization set up? "
                            + "You can try to set a custom IP/hostname for this VM or attempt to adjust your firewall setup."));
        }

        // The port is read once, so the base command always uses the same forwarded port.
        var localPort = getLocalGatewayTunnelPort();
        var config = base.toBuilder()
                .baseCommand((shellControl, t) -> {
                    return CommandBuilder.of()
                            .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@localhost")
                            .add("-p", "" + localPort);
                })
                .build();
        var shellProvider = ProcessControlProvider.get().createLocalProcessControl(true);
        return SshShellControlFactory.create(shellProvider, config);
    }

    private SshShellControlConfig createBaseSshConfig() {
        // Settings shared by guest shells and tunnels; the local host key is not checked,
        // localhost forwarding mirrors usesGatewayTunnelSession, and the secret id resolves this
        // store's entry UUID only when requested.
        return SshShellControlConfig.builder()
                .displayHostName(getEffectiveIp())
                .password(identity.unwrap().getPassword())
                .identity(identity.unwrap().getSshIdentity())
                .checkLocalhostKey(false)
                .forwardX11(forwardX11 != null ? forwardX11 : false)
                .additionalOptions(SshConfigHost.parseAdditionalOptions(additionalOptions))
                .isForwardedToLocalhost(usesGatewayTunnelSession())
                .secretId(() -> getSelfEntry().getUuid())
                .sourceStore(this)
                .build();
    }

    @Override
    public DataStoreEntryRef<ShellStore> getGateway() {
        // The hypervisor host doubles as the SSH gateway.
        return getHypervisorHost();
    }

    @Override
    public String getGatewayTunnelTargetIp() {
        return getEffectiveIp();
    }

    @Override
    public int getGatewayTunnelTargetPort() {
        // Same default of 22 as the guest shell and tunnel paths.
        if (port != null) {
            return getPort();
        }
        return 22;
    }

    @Override
    public boolean shouldTunnelToGatewayHost() {
        // Both must hold: the developer preference does not disable tunnel gateways, and
        // dontUseGateway is not true.
        return !AppPrefs.get().developerDisableSshTunnelGateways().getValue()
                && (dontUseGateway == null || !dontUseGateway);
    }
}
