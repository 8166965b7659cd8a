/*
 * Models a virtual machine that is reached over SSH, with its hypervisor host acting both as a
 * dependency and as the tunnel gateway. The guest address is the custom IP when that is enabled.
 * Otherwise it is the IP held in the state, which is refreshed by querying the hypervisor host's
 * shell. Shell, SFTP and tunnel sessions all start from createBaseSshConfig and add a base command
 * that targets either the guest IP and SSH port, or localhost and the local gateway tunnel port.
 * SSH reachability results are shared between calls through the "reachableCheck" cache entry, and
 * subclasses supply the state type and withUseGatewayOption.
 */
package io.miraria.ext.proc.vm;

import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.FileSystem;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.AccessScopeDependencyStore;
import io.miraria.app.ext.DataStore;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.EncryptionStore;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.util.LombokHelper;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.desktop.DesktopApplicationStore;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.ProcessStoreMarker;
import io.miraria.ext.proc.network.PortReachability;
import io.miraria.ext.proc.ssh.SftpFileSystem;
import io.miraria.ext.proc.ssh.SshConfig;
import io.miraria.ext.proc.ssh.SshProcessControl;
import io.miraria.ext.proc.ssh.SshShellControlConfig;
import io.miraria.ext.proc.tunnel.SshLocalTunnelStore;
import io.miraria.ext.proc.tunnel.SshTunnelHost;
import io.miraria.ext.proc.tunnel.SshTunnelSession;
import io.miraria.ext.proc.tunnel.SshTunnelStore;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode
@ToString
public abstract class VmSshStore<T extends VmStoreState>
        implements AccessScopeDependencyStore, EncryptionStore, NetworkTunnelStore, SelfReferentialStore, DesktopBaseStore, ProcessStoreMarker, SshTunnelHost, VmSftpStore, VmStore<T> {

    /**
     * When present and its use() is true, this IP replaces the one held in the state.
     */
    protected final VmCustomIp customIp;
    /**
     * A null port means 22 in every place this store reads it.
     */
    protected final Integer port;
    /**
     * May be null on a partly filled store, but checkComplete rejects null.
     */
    protected final IdentityValue identity;
    /**
     * A null value is treated as false, both for desktop access and for X11 forwarding in the base
     * SSH config.
     */
    protected final Boolean forwardX11;
    /**
     * Parsed with SshConfig each time it is used, and checkComplete allows at most one host entry
     * in it.
     */
    protected final String additionalOptions;
    /**
     * Only an explicit true turns off gateway tunnelling for this store; null or false leave it to
     * the developer preference.
     */
    protected final Boolean dontUseGateway;

    @Override
    public DataStore withUpdatedPrincipals() {
        // Copies every field through the builder and replaces only the identity, so a null
        // identity stays null.
        return ((VmSshStoreBuilder<?, ?, ?>) LombokHelper.toBuilder(this)).identity(identity != null ? identity.withUpdatedPrincipals() : null).build();
    }

    @Override
    public boolean requiresTunnel() {
        return true;
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(
                getHypervisorHost(),
                identity != null ? identity.getDependencies() : null
        );
    }

    @Override
    @SneakyThrows
    public void refreshHostAddressOrThrow() throws ProcessOutputException {
        // The hypervisor session is reused if one exists, and a shell prepared from it carries out
        // the guest state query.
        var parent = getHypervisorHost().getStore().getOrStartSession();
        var controlSession = prepareHostShell(parent)
                .onStartupFail(onFail())
                .start();
        try {
            updateGuestState(controlSession);
        } finally {
            // The host's session stays open for the others that use it
            if (controlSession != parent) {
                controlSession.close();
            }
        }

        // Boolean.TRUE.equals makes a null running flag count as not running.
        if (!Boolean.TRUE.equals(getState().getRunning())) {
            throw ErrorEventFactory.expected(new IllegalStateException(
                    "Target system " + getSelfEntry().getName() + " is not running"));
        }

        // When the custom IP is in use, this check passes whatever IP the state holds.
        if (getEffectiveIp() == null) {
            throw ErrorEventFactory.expected(new IllegalStateException(
                    "Unable to determine IP address for system " + getSelfEntry().getName()));
        }
    }

    @Override
    public boolean isLocallyTunnelable() {
        // An incomplete store is never offered for local tunnelling, whatever the inherited rule
        // would say.
        if (!isComplete()) {
            return false;
        }

        return VmStore.super.isLocallyTunnelable();
    }

    @Override
    @SneakyThrows
    public void finalizeStore() {
        // The finally block makes the marker's finalization run even if the VmStore one throws; if
        // both throw, the later exception is the one that propagates.
        try {
            VmStore.super.finalizeStore();
        } finally {
            ProcessStoreMarker.super.finalizeStore();
        }
    }

    @Override
    public String getSftpUser() {
        // Gives null when there is no identity or when the username is not fixed in advance.
        return identity != null ? identity.unwrap().getUsername().getFixedUsername().orElse(null) : null;
    }

    @Override
    public String getSftpHostAddress() {
        return getHostAddress().get();
    }

    @Override
    public int getSftpPort() {
        return getPort() != null ? getPort() : 22;
    }

    /**
     * supportsSftp and canTunnelToGatewayHost both follow this value, so an override changes all
     * three.
     */
    public boolean supportsSsh() {
        return true;
    }

    @Override
    public boolean supportsSftp() {
        return supportsSsh();
    }

    @Override
    public boolean canTunnelToGatewayHost() {
        if (!supportsSsh()) {
            return false;
        }

        return ProcessStoreMarker.super.canTunnelToGatewayHost();
    }

    @Override
    public HostAddress getHostAddress() {
        var h = getEffectiveIp();
        return h != null ? HostAddress.of(h) : HostAddress.empty();
    }

    @Override
    public boolean supportsDesktopAccess() {
        return forwardX11 != null ? forwardX11 : false;
    }

    @Override
    public void runDesktopApplication(String description, DesktopApplicationStore store) throws Exception {
        // The session must be started before getSession is read, and the application command then
        // runs in that store's own shell.
        startSessionIfNeeded();

        var sc = getSession().getShellControl();
        sc.executeSimpleCommand(store.getFullCommand());
    }

    @Override
    public ShellDialect getUsedDesktopDialect() {
        // Falls back to bash while the state has not recorded a dialect.
        return getState().getShellDialect() != null ? getState().getShellDialect() : ShellDialects.BASH;
    }

    @Override
    @SneakyThrows
    public void startGatewayTunnelIfNeeded() {
        // The IP is refreshed first, because the gateway tunnel targets getGatewayTunnelTargetIp,
        // which reads getEffectiveIp.
        if (usesGatewayTunnelSession()) {
            refreshHostAddressOrThrow();
        }
        ProcessStoreMarker.super.startGatewayTunnelIfNeeded();
    }

    @Override
    public SshTunnelSession createTunnelSession(SshTunnelStore tunnelStore) {
        return SshTunnelSession.create(
                tunnelStore,
                () -> {
                    // This supplier runs when the session opens, so host and port are chosen only
                    // after the gateway tunnel is up.
                    startGatewayTunnelIfNeeded();

                    var host = isGatewayTunnelSessionActive() ? "localhost" : getEffectiveIp();
                    // For example, with an active gateway tunnel on local port 50123 the command
                    // becomes "-p 50123 user@localhost"; otherwise it is the guest IP with the
                    // stored port, or 22.
                    var port = isGatewayTunnelSessionActive()
                            ? getLocalGatewayTunnelPort()
                            : getPort() != null ? getPort() : 22;

                    var sshConfig = createBaseSshConfig("ssh").toBuilder()
                            .baseCommand(() -> {
                                return CommandBuilder.of()
                                        .add("-p", port + "")
                                        .addQuoted(
                                                getIdentity().unwrap().getUsername().retrieveUsername() + "@" + host);
                            })
                            .tunnelArguments(tunnelStore.toTunnelArguments())
                            .build();

                    if (requiresLocalGatewayTunnel() && shouldTunnelToGatewayHost()) {
                        // Throws when gateway tunnelling is wanted but this store cannot tunnel,
                        // for instance when supportsSsh is false.
                        if (!canTunnelToGatewayHost()) {
                            throw new UnsupportedOperationException("Intermediate system " + getTunnelGateway().get().getName() + " does not support tunneling");
                        }

                        return SshProcessControl.create(
                                ProcessControlProvider.get().createLocalProcessControl(true), sshConfig, null);
                    } else {
                        return SshProcessControl.create(
                                ProcessControlProvider.get().createLocalProcessControl(true), sshConfig, null);
                    }
                });
    }

    @Override
    public DataStoreEntryRef<?> getNetworkParent() {
        return getHypervisorHost() != null ? getHypervisorHost().asNeeded() : null;
    }

    @Override
    public HostAddress getTunnelHostName() {
        var h = getEffectiveIp();
        return h != null ? HostAddress.of(h) : HostAddress.empty();
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int localPort, int remotePort, String bindAddress) {
        // Wraps a plain local forward as an SshLocalTunnelStore, so it follows the same path as
        // any other SSH tunnel.
        return createTunnelSession(SshLocalTunnelStore.builder()
                .originPort(localPort)
                .remotePort(remotePort)
                .remoteAddress(bindAddress)
                .build());
    }

    public String getEffectiveIp() {
        if (getCustomIp() != null && getCustomIp().use()) {
            return getCustomIp().getIp();
        }

        return getState().getIp();
    }

    @Override
    public void checkComplete() throws Throwable {
        // The hypervisor host is checked for null and for being a shell store before its own
        // completeness is checked; the identity is then checked before its user, password and SSH
        // key parts.
        Validators.nonNull(getHypervisorHost());
        Validators.isType(getHypervisorHost(), ShellStore.class);
        getHypervisorHost().getStore().checkComplete();
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();

        var conf = SshConfig.parse(additionalOptions);
        // Zero or one host entry passes; two or more are rejected.
        if (conf.getConfigEntries().size() > 1) {
            throw new ValidationException("Additional option config contains multiple host entries");
        }
    }

    @Override
    @SneakyThrows
    public ShellControl createGuestShell() throws ProcessOutputException {
        var baseConfig = createBaseSshConfig("ssh");
        if (usesGatewayTunnelSession()) {
            startGatewayTunnelIfNeeded();
            var hostShell = getHypervisorHost().getStore().getOrStartSession();
            // A cached true skips the probe. A false result is cached too, but because of the
            // short-circuit it is probed again on the next call.
            var reachableCheck = getCache("reachableCheck", Boolean.class, false)
                    || PortReachability.isSshReachable(
                            hostShell,
                            getEffectiveIp(),
                            getPort() != null
                                    ? getPort()
                                    : 22);
            setCache("reachableCheck", reachableCheck);
            // If the store has opted out of the gateway, no local probe is tried and the error
            // below is thrown.
            if (!reachableCheck && dontUseGateway != null && dontUseGateway) {
                // Ignore
            } else if (!reachableCheck) {
                // Reachable directly from the local machine: switch the entry to not use the gateway
                var hostMachine = PortReachability.isSshReachable(
                        LocalShell.getShell(), getEffectiveIp(), getPort() != null ? getPort() : 22);
                if (hostMachine) {
                    // Only an entry that is still being edited is updated; with no such entry the
                    // probe result has no effect and the error below is thrown.
                    var entry = DataStorage.get().getStoreEntryInProgressIfPresent(this);
                    if (entry.isPresent()) {
                        var u = withUseGatewayOption(true);
                        // The gateway tunnel is stopped before the entry's store is swapped and
                        // started again afterwards.
                        stopGatewayTunnelIfNeeded();
                        DataStorage.get().updateEntryStore(entry.get(), u);
                        reachableCheck = true;
                        setCache("reachableCheck", true);
                        startGatewayTunnelIfNeeded();
                    }
                }
            }

            if (!reachableCheck) {
                throw ErrorEventFactory.expected(createReachableException());
            }

            // The local port is read after the tunnel has started, and the command captures this
            // value.
            var localPort = getLocalGatewayTunnelPort();
            var sshConfig = baseConfig.toBuilder()
                    .baseCommand(() -> {
                        return CommandBuilder.of()
                                .add("-p", localPort + "")
                                .addQuoted(
                                        getIdentity().unwrap().getUsername().retrieveUsername() + "@localhost");
                    })
                    .build();
            return SshProcessControl.create(
                    ProcessControlProvider.get().createLocalProcessControl(true), sshConfig, null);
        } else {
            // The IP is captured once here, while the port is re-read each time the base command
            // is built.
            var ip = getEffectiveIp();
            var reachable = getCache("reachableCheck", Boolean.class, false)
                    || PortReachability.isSshReachable(LocalShell.getShell(), getEffectiveIp(), getPort() != null ? getPort() : 22);
            setCache("reachableCheck", reachable);
            if (!reachable) {
                throw ErrorEventFactory.expected(createReachableException());
            }

            var sshConfig = baseConfig.toBuilder()
                    .baseCommand(() -> {
                        return CommandBuilder.of()
                                .add("-p", (getPort() != null ? getPort() : 22) + "")
                                .addQuoted(getIdentity().unwrap().getUsername().retrieveUsername() + "@" + ip);
                    })
                    .build();
            return SshProcessControl.create(ProcessControlProvider.get().createLocalProcessControl(true), sshConfig, null);
        }
    }

    protected abstract VmSshStore<?> withUseGatewayOption(Boolean useGatewayOption);

    protected Exception createReachableException() {
        var port = getPort() != null ? getPort() : 22;
        var message = requiresLocalGatewayTunnel() && shouldTunnelToGatewayHost() ?
                "Unable to connect to tunneled VM at " + getEffectiveIp() + ":" + port + " on hypervisor gateway host " +
                        getTunnelGateway().get().getName() :
                "Unable to connect to VM at " + getEffectiveIp() + ":" + port;
        return new IllegalStateException(message +
                "\n" +
                "\n" +
                "Possible causes:\n" +
                "- Is the VM started up and running correctly?\n" +
                ((requiresLocalGatewayTunnel() && shouldTunnelToGatewayHost()) ? "- Is the VM IP reachable from the hypervisor host?\n" : "") +
                "- Is the SSH server on the VM configured correctly and running?\n" +
                "- Are you using a firewall setup that blocks tunnel connections," +
                " do you have separated VM networks," +
                " or have another network customization set up?\n" +
                "\n" +
                "You can try to set a custom IP/hostname for this VM or attempt to adjust your networking setup.");
    }

    public SshShellControlConfig createBaseSshConfig(String baseExecutable) {
        // The config leaves out the base command, which every caller adds with its own host and
        // port; without an identity it falls back to no-password and no-key strategies.
        return SshShellControlConfig.builder()
                .baseExecutable(baseExecutable)
                .displayHostName(getEffectiveIp())
                .password(identity != null ? identity.unwrap().getPassword() : new SecretNoneStrategy())
                .identity(identity != null ? identity.unwrap().getSshIdentity() : new NoIdentityStrategy())
                .checkLocalhostKey(false)
                .forwardX11(forwardX11 != null ? forwardX11 : false)
                .additionalOptions(SshConfig.parse(additionalOptions))
                .isForwardedToLocalhost(usesGatewayTunnelSession())
                .secretId(() -> getSelfEntry().getUuid())
                .sourceStore(this)
                .build();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway() {
        return getHypervisorHost() != null ? getHypervisorHost().asNeeded() : null;
    }

    @Override
    public String getGatewayTunnelTargetIp() {
        return getEffectiveIp();
    }

    @Override
    public int getGatewayTunnelTargetPort() {
        // A null port field gives 22; otherwise the getter's value is the tunnel target port.
        return port != null ? getPort() : 22;
    }

    @Override
    public boolean shouldTunnelToGatewayHost() {
        // The developer preference turns gateway tunnels off for all stores, and dontUseGateway
        // turns them off for this one.
        return !AppPrefs.get().developerDisableSshTunnelGateways().getValue() &&
                (dontUseGateway == null || !dontUseGateway);
    }

    @Override
    public FileSystem createSftpFileSystem() throws ProcessOutputException {
        // The tunnel must be up before the command lambda reads the local gateway tunnel port.
        startGatewayTunnelIfNeeded();
        var controlConfig = createBaseSshConfig("sftp").toBuilder().baseCommand(() -> {
            // The host and port follow the same rule as the shell session: the guest IP and its
            // SSH port directly, or localhost and the local tunnel port behind the gateway.
            var h = !usesGatewayTunnelSession() ? getEffectiveIp() : "localhost";
            var p = !usesGatewayTunnelSession() ? getPort() != null ? getPort() : 22 : getLocalGatewayTunnelPort();
            return CommandBuilder.of().add("-p", p + "").addQuoted(getIdentity().unwrap().getUsername().retrieveUsername()
                    + "@" + h);
        }).build();
        // The startup callback reads this reference when it runs, so it sees the SftpFileSystem
        // set below, as long as it runs after that assignment.
        AtomicReference<FileSystem> fs = new AtomicReference<>();
        var sc = SshProcessControl.create(ProcessControlProvider.get().createLocalProcessControl(true), controlConfig, () -> {
            ((SftpFileSystem) fs.get()).startStderrReader();
            ((SftpFileSystem) fs.get()).executeCommand("help", true, false);
        });
        fs.set(new SftpFileSystem(sc));
        return fs.get();
    }
}
