/*
 * Connects to a virtual machine guest over SSH, either directly at its IP or through a local port
 * forwarded by the hypervisor host acting as a gateway. The guest state (running flag, IP, shell
 * dialect) is refreshed by opening the hypervisor's shell and passing it to updateGuestState. The
 * address to use is a custom IP when that is enabled, otherwise the IP from the state.
 * createBaseSshConfig supplies the shared credentials and options, and the guest shell, tunnel
 * sessions and SFTP file system each add a base command aimed at either the effective IP and
 * configured port, or localhost and the local gateway tunnel port. Whether the gateway is used
 * depends on a developer preference and the dontUseGateway flag.
 */
package io.miraria.ext.proc.vm;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellSession;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.UserScopeStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.ProcessStoreMarker;
import io.miraria.ext.proc.network.NetworkChecks;
import io.miraria.ext.proc.ssh.SftpFileSystem;
import io.miraria.ext.proc.ssh.SshConfig;
import io.miraria.ext.proc.ssh.SshRecoveringControl;
import io.miraria.ext.proc.ssh.SshShellControlConfig;
import io.miraria.ext.proc.tunnel.SshLocalTunnelStore;
import io.miraria.ext.proc.tunnel.SshTunnelHostStore;
import io.miraria.ext.proc.tunnel.SshTunnelSession;
import io.miraria.ext.proc.tunnel.SshTunnelStore;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@EqualsAndHashCode
@ToString
public abstract class VmSshStore<T extends VmStoreState>
        implements NetworkTunnelStore,
                SelfReferentialStore,
                UserScopeStore,
                DesktopBaseStore,
                ProcessStoreMarker,
                SshTunnelHostStore,
                SftpCapableStore,
                VmStore<T> {

    /**
     * Optional address override, consulted by getEffectiveIp only when its use() flag is set.
     */
    @Getter
    protected final VmCustomIp customIp;

    /**
     * SSH port on the guest; every use in this class treats null as the default 22.
     */
    @Getter
    protected final Integer port;

    /**
     * Username, password and SSH identity, unwrapped afresh for each connection; checkComplete
     * requires it to be set and complete.
     */
    @Getter
    protected final IdentityValue identity;

    /**
     * A null value counts as false, both for X11 forwarding in the SSH config and for desktop
     * access.
     */
    @Getter
    protected final Boolean forwardX11;

    /**
     * Parsed as SSH config text for every connection; checkComplete rejects text with more than
     * one host entry.
     */
    @Getter
    protected final String additionalOptions;

    /**
     * Only an explicit TRUE turns the gateway off in shouldTunnelToGatewayHost; null or false
     * keeps it on.
     */
    @Getter
    protected final Boolean dontUseGateway;

    /**
     * Refreshes the stored guest state through a host shell, then fails with an expected error if
     * the guest is not running or has no IP. Running is tested with Boolean.TRUE.equals, so a null
     * flag counts as not running.
     */
    @Override
    @SneakyThrows
    public void refreshHostAddressOrThrow() {
        var parent = getHypervisorHost().getStore().getOrStartSession();
        var cc = prepareHostShell(parent).onStartupFail(onFail()).start();
        try {
            updateGuestState(cc);
        } finally {
            // The host's session stays open for the others that use it
            if (cc != parent) {
                cc.close();
            }
        }
        if (!Boolean.TRUE.equals(getState().getRunning())) {
            throw ErrorEventFactory.expected(
                    new IllegalStateException("Target system " + getSelfEntry().getName() + " is not running"));
        }

        if (getState().getIp() == null) {
            throw ErrorEventFactory.expected(new IllegalStateException(
                    "Unable to determine IP address for system " + getSelfEntry().getName()));
        }
    }

    @Override
    public boolean isLocallyTunnelable() {
        // An incomplete configuration is never tunnelable, whatever the VmStore default would say.
        if (!isComplete()) {
            return false;
        }

        return VmStore.super.isLocallyTunnelable();
    }

    @Override
    @SneakyThrows
    public void finalizeStore() {
        // The finally makes the ProcessStoreMarker finalizer run even when the VmStore one throws.
        try {
            VmStore.super.finalizeStore();
        } finally {
            ProcessStoreMarker.super.finalizeStore();
        }
    }

    @Override
    public String getSftpUser() {
        // Yields null when the identity has no fixed username.
        return identity.unwrap().getUsername().getFixedUsername().orElse(null);
    }

    @Override
    public String getSftpHostAddress() {
        return getHostAddress().get();
    }

    @Override
    public int getSftpPort() {
        return getPort() != null ? getPort() : 22;
    }

    @Override
    public HostAddress getHostAddress() {
        var ip = getEffectiveIp();
        // Empty when neither a custom IP nor a state IP is known, for example before the first
        // refresh.
        return ip != null ? HostAddress.of(ip) : HostAddress.empty();
    }

    @Override
    public boolean supportsDesktopAccess() {
        return forwardX11 != null ? forwardX11 : false;
    }

    @Override
    public void runDesktopApplication(String executable, DesktopApplicationStore store) throws Exception {
        // The session must exist before its shell control can run the application's full command.
        startSessionIfNeeded();
        ((ShellSession) getSession()).getShellControl().executeSimpleCommand(store.getFullCommand());
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        // Bash is assumed until a guest shell has started and its init hook has recorded the real
        // dialect in the state.
        return getState().getShellDialect() != null ? getState().getShellDialect() : ShellDialects.BASH;
    }

    @Override
    public boolean isPerUser() {
        return identity.isPerUser();
    }

    @Override
    public void startGatewayTunnelIfNeeded() throws JsonProcessingException {
        // On the gateway path the state is refreshed first, so the tunnel targets the current IP
        // from getEffectiveIp.
        if (usesGatewayTunnelSession()) {
            refreshHostAddressOrThrow();
        }
        ProcessStoreMarker.super.startGatewayTunnelIfNeeded();
    }

    @Override
    public SshTunnelSession createTunnelSession(SshTunnelStore tunnelStore) {
        // The lambda runs when the tunnel session opens, not now, so the gateway tunnel and IP are
        // resolved at that moment. With an active gateway tunnel SSH connects to localhost on the
        // forwarded local port; otherwise it connects to the effective IP and the configured port
        // (default 22).
        return SshTunnelSession.create(tunnelStore, () -> {
            startGatewayTunnelIfNeeded();

            var host = isGatewayTunnelSessionActive() ? "localhost" : getEffectiveIp();
            var port = isGatewayTunnelSessionActive()
                    ? getLocalGatewayTunnelPort()
                    : getPort() != null ? getPort() : 22;
            var base = createBaseSshConfig("ssh").toBuilder()
                    .baseCommand((s, cacheDir) -> CommandBuilder.of()
                            .add("-p", port + "")
                            .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@" + host))
                    .tunnelArguments(tunnelStore.toTunnelArguments())
                    .build();

            if (requiresLocalGatewayTunnel() && shouldTunnelToGatewayHost()) {
                // Fails with an error naming the gateway host when that host cannot tunnel.
                if (!canTunnelToGatewayHost()) {
                    throw new UnsupportedOperationException(
                            "Intermediate system " + getTunnelGateway().get().getName() + " does not support tunneling");
                }

                return SshRecoveringControl.create(ProcessControlProvider.get().createLocalProcessControl(true), base);
            } else {
                return SshRecoveringControl.create(ProcessControlProvider.get().createLocalProcessControl(true), base);
            }
        });
    }

    @Override
    public DataStoreEntryRef<?> getNetworkParent() {
        // The hypervisor host is the network parent, or null when there is none.
        return getHypervisorHost() != null ? getHypervisorHost().asNeeded() : null;
    }

    @Override
    public HostAddress getTunnelHostName() {
        var ip = getEffectiveIp();
        return ip != null ? HostAddress.of(ip) : HostAddress.empty();
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int originPort, int remotePort, String remoteAddress) {
        // Builds a local port forward from originPort to remoteAddress:remotePort and opens it
        // through the SSH tunnel session above.
        return createTunnelSession(SshLocalTunnelStore.builder()
                .originPort(originPort)
                .remotePort(remotePort)
                .remoteAddress(remoteAddress)
                .build());
    }

    public String getEffectiveIp() {
        return getCustomIp() != null && getCustomIp().use() ? getCustomIp().getIp() : getState().getIp();
    }

    @Override
    public void checkComplete() throws Throwable {
        // The hypervisor must be a complete shell store, since guest state is read through its
        // shell.
        Validators.nonNull(getHypervisorHost());
        Validators.isType(getHypervisorHost(), ShellStore.class);
        getHypervisorHost().getStore().checkComplete();
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();

        // The options apply to this single connection, so text with more than one host entry is
        // rejected.
        var config = SshConfig.parse(additionalOptions);
        if (config.getHostEntries().size() > 1) {
            throw new ValidationException("Additional option config contains multiple host entries");
        }
    }

    @Override
    @SneakyThrows
    public ShellControl createGuestShell() throws JsonProcessingException {
        // Shared settings only; each path below adds its own -p port and user@host.
        var base = createBaseSshConfig("ssh");

        // Direct path: the guest is probed and reached from the local machine.
        if (!usesGatewayTunnelSession()) {
            var localNetworkIp = getEffectiveIp();
            // A cached true skips the probe; a cached false or a missing entry (default false)
            // probes the IP and port from the local shell, and the result is cached for later
            // calls.
            var reachableCheck = getCache("reachableCheck", Boolean.class, false) || NetworkChecks.isReachable(LocalShell.getShell(), getEffectiveIp(), getPort() != null ? getPort() : 22);
            setCache("reachableCheck", reachableCheck);
            if (!reachableCheck) {
                throw ErrorEventFactory.expected(createReachableException());
            }

            // The IP captured above is the one the command uses.
            var finalBase = base.toBuilder()
                    .baseCommand((s, cacheDir) -> CommandBuilder.of()
                            .add("-p", (getPort() != null ? getPort() : 22) + "")
                            .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@"
                                    + localNetworkIp))
                    .build();
            return SshRecoveringControl.create(
                    ProcessControlProvider.get().createLocalProcessControl(true),
                    finalBase);
        }

        // Gateway path: the tunnel must be running before the probe and before its local port is
        // read.
        startGatewayTunnelIfNeeded();

        var h = ((ShellStore) getHypervisorHost().getStore()).getOrStartSession();
        // The probe runs in the hypervisor's shell because it is the hypervisor that reaches the
        // guest through the tunnel.
        var reachableCheck = getCache("reachableCheck", Boolean.class, false) || NetworkChecks.isReachable(h, getEffectiveIp(), getPort() != null ? getPort() : 22);
        setCache("reachableCheck", reachableCheck);
        // Not reachable through the hypervisor, but directly: switch the entry to skip the gateway
        if (!reachableCheck && (dontUseGateway == null || !dontUseGateway)) {
            var directReachable = NetworkChecks.isReachable(LocalShell.getShell(), getEffectiveIp(), getPort() != null ? getPort() : 22);
            if (directReachable) {
                // The switch only happens when DataStorage returns an in-progress entry for this
                // store; otherwise reachableCheck stays false and the error below is thrown.
                var newStore = DataStorage.get().getStoreEntryInProgressIfPresent(this);
                if (newStore.isPresent()) {
                    var updated = withUseGatewayOption(true);
                    // The old gateway tunnel is stopped before the entry's store is replaced, and
                    // the tunnel is started again afterwards.
                    stopGatewayTunnelIfNeeded();
                    DataStorage.get().updateEntryStore(newStore.get(), updated);
                    reachableCheck = true;
                    setCache("reachableCheck", true);
                    startGatewayTunnelIfNeeded();
                }
            }
        }

        if (!reachableCheck) {
            throw ErrorEventFactory.expected(createReachableException());
        }

        // SSH connects to localhost on the locally forwarded port, which leads to the guest
        // through the hypervisor.
        var port = getLocalGatewayTunnelPort();
        var finalBase = base.toBuilder()
                .baseCommand((s, cacheDir) -> CommandBuilder.of()
                        .add("-p", port + "")
                        .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@"
                                + "localhost"))
                .build();
        return SshRecoveringControl.create(
                ProcessControlProvider.get().createLocalProcessControl(true),
                finalBase);
    }

    /**
     * Subclasses return a copy of this store with the gateway option set; createGuestShell writes
     * that copy back to the in-progress entry.
     */
    protected abstract VmSshStore<?> withUseGatewayOption(Boolean useGateway);

    /**
     * The message names the gateway host when tunneling and adds the hint about hypervisor
     * reachability only in that case; the port shown defaults to 22.
     */
    protected Exception createReachableException() {
        var port = getPort() != null ? getPort() : 22;
        var text = shouldTunnelToGatewayHost()
                ? "Unable to connect to tunneled VM interface at " + getEffectiveIp() + ":"
                        + port + " on hypervisor gateway host "
                        + getTunnelGateway().get().getName()
                : "Unable to directly connect to VM interface at "
                        + getEffectiveIp() + ":" + port;
        return new IllegalStateException(
                text + "\n\nPossible causes:- Is the VM started up and running correctly?\n"
                        + (shouldTunnelToGatewayHost() ? "- Is the VM IP reachable from the hypervisor host?\n" : "")
                        + "- Is the SSH server on the VM configured correctly and running?\n"
                        + "- Are you using a firewall setup that blocks tunnel connections, do "
                        + "you have separated VM networks, or have another "
                        + "network customization set up?\n\n"
                        + "You can try to set a custom IP/hostname for this VM or attempt "
                        + "to adjust your networking setup.");
    }

    /**
     * exec is "ssh" or "sftp". No base command is set here, so callers must add the -p port and
     * the user@host target. The host key is not checked for localhost, and the secret id reads the
     * entry UUID lazily through the supplier.
     */
    public SshShellControlConfig createBaseSshConfig(String exec) {
        var base = SshShellControlConfig.bareBuilder()
                .baseExecutable(exec)
                .displayHostName(getEffectiveIp())
                .password(identity.unwrap().getPassword())
                .identity(identity.unwrap().getSshIdentity())
                .checkLocalhostKey(false)
                .forwardX11(forwardX11 != null ? forwardX11 : false)
                .additionalOptions(SshConfig.parse(additionalOptions))
                .isForwardedToLocalhost(usesGatewayTunnelSession())
                .secretId(() -> getSelfEntry().getUuid())
                .sourceStore(this)
                .build();
        return base;
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway() {
        // The hypervisor host acts as the gateway, or null when there is none.
        return getHypervisorHost() != null ? getHypervisorHost().asNeeded() : null;
    }

    @Override
    public String getGatewayTunnelTargetIp() {
        // The tunnel forwards to the same effective IP that direct connections use.
        return getEffectiveIp();
    }

    @Override
    public int getGatewayTunnelTargetPort() {
        // The same default of 22 applies to the forwarded target.
        return port != null ? getPort() : 22;
    }

    @Override
    public boolean shouldTunnelToGatewayHost() {
        // The gateway is skipped when the developer preference disables SSH tunnel gateways or
        // when dontUseGateway is TRUE.
        return !AppPrefs.get().developerDisableSshTunnelGateways().getValue()
                && (dontUseGateway == null || !dontUseGateway);
    }

    @Override
    public FileSystem createSftpFileSystem() throws JsonProcessingException {
        // The tunnel is started first so that the local gateway port read below is valid.
        startGatewayTunnelIfNeeded();

        var base = createBaseSshConfig("sftp").toBuilder()
                .baseCommand((s, cacheDir) -> {
                    // Evaluated when the command is built, so host and port follow the gateway
                    // state at that time.
                    var host = !usesGatewayTunnelSession() ? getEffectiveIp() : "localhost";
                    var port =
                            !usesGatewayTunnelSession()
                                    ? getPort() != null ? getPort() : 22
                                    : getLocalGatewayTunnelPort();
                    var arguments = CommandBuilder.of()
                            .add("-p", port + "")
                            .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@"
                                    + host);
                    return arguments;
                })
                .build();
        var control = SshRecoveringControl.create(
                ProcessControlProvider.get().createLocalProcessControl(true),
                base);
        return new SftpFileSystem(control);
    }
}
