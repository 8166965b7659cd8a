/*
 * Models an LXC container guest of a hypervisor install and decides how to enter it. When SSH is
 * configured and the last recorded state marks it reachable, the superclass SSH shell is used;
 * otherwise a subshell on the hypervisor host runs pct exec. updateGuestState and
 * refreshRunningState query the host for status and IP and write a new VmStoreState. A positive
 * reachability result is cached under "reachableCheck" and cleared whenever the container is found
 * not running. Each lifecycle method checks the install license, runs a pct command on the host
 * session, and then refreshes the running state from that same session.
 */
package io.miraria.ext.proc.proxmox;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.BaseElevationHandler;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.core.FailableFunction;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;
import io.miraria.ext.proc.ssh.SshConfig;
import io.miraria.ext.proc.network.PortReachability;
import io.miraria.ext.proc.util.ShellOsDetector;
import io.miraria.ext.proc.vm.VmReachability;
import io.miraria.ext.proc.vm.VmSshStore;
import io.miraria.ext.proc.vm.VmStoreState;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * A Proxmox LXC container guest.
 *
 * <p>The guest shell is opened via SSH when SSH is configured and the
 * container is reachable, otherwise via {@code pct exec <vmid> …} on the
 * hypervisor host.
 *
 * <p>Lifecycle verbs map to:
 * <ul>
 *   <li>{@code start} — {@code pct start <vmid>}
 *   <li>{@code stop} — {@code pct stop <vmid>}
 *   <li>{@code pause} — {@code pct suspend <vmid>}
 * </ul>
 */
@Jacksonized
@SuperBuilder(toBuilder = true)
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonTypeName("proxmoxContainer")
public class ProxmoxContainerStore extends ProxmoxGuestStore<VmStoreState> {

    @Override
    protected VmSshStore<?> withUseGatewayOption(Boolean dontUseGateway) {
        // This returns a new store that differs only in the gateway flag; the current instance is
        // left unchanged.
        return toBuilder()
                .dontUseGateway(dontUseGateway)
                .build();
    }

    @Override
    public boolean supportsSsh() {
        // A null reachable flag counts as false. Until updateGuestState has recorded reachability,
        // createGuestShell therefore takes the pct path even when SSH is configured.
        return isConfiguredForSsh()
                && Boolean.TRUE.equals(getState().getReachable());
    }

    /**
     * True iff the user declared enough settings to attempt an SSH
     * connection to the container. When false, {@link #createGuestShell()}
     * takes the {@code pct exec} path on the hypervisor host instead.
     */
    public boolean isConfiguredForSsh() {
        // For example, an identity that has a username but neither a password nor an SSH identity
        // yields false, as does any identity when no port is set.
        return port != null
                && identity != null
                && (identity.unwrap().getPassword() != null
                        || identity.unwrap().getSshIdentity() != null);
    }

    /**
     * Returns a {@link CommandControl} that runs
     * {@code pct exec <vmid> -- su -l} on the hypervisor host.
     */
    public CommandControl createLxcTerminalCommand() throws Exception {
        // Unlike createLxcShell, no identity username is appended, so su -l logs in as its default
        // user.
        var builder = CommandBuilder.of().add("pct", "exec", "" + getVmid(), "--", "su", "-l");
        return getHypervisorHost().getStore()
                .standaloneControl()
                .command(builder);
    }

    /**
     * Builds a {@link ShellControl} that sits on top of {@code pct exec}
     * into the container, logging in as the identity's user if one is set.
     * Mirrors {@link #createLxcTerminalCommand()} but returns a ShellControl
     * instead of a CommandControl.
     */
    @SneakyThrows
    public ShellControl createLxcShell() {
        // The subshell runs on a standalone control of the hypervisor host. One open function
        // serves both dumb and terminal opening.
        var control = getHypervisorHost().getStore()
                .standaloneControl()
                .subShell();
        var openFunction = new ShellOpenFunction() {
            // The outer store is captured here so both builder methods read the same vmid and
            // identity.
            ProxmoxContainerStore container = ProxmoxContainerStore.this;

            @Override
            public CommandBuilder prepareWithoutInitCommand() throws Exception {
                var builder = CommandBuilder.of()
                        .add("pct", "exec", "" + container.getVmid(), "--", "su", "-l");
                if (container.identity != null
                        && container.identity.unwrap().getUsername().hasUser()) {
                    // When the username is present it is appended after su -l, so the login
                    // happens as that user instead of su's default.
                    builder.addQuoted(
                            container.identity.unwrap().getUsername().retrieveUsername());
                }
                return builder;
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) throws Exception {
                var builder = CommandBuilder.of()
                        .add("pct", "exec", "" + container.getVmid(), "--", "su", "-l");
                if (container.identity != null
                        && container.identity.unwrap().getUsername().hasUser()) {
                    builder.addQuoted(
                            container.identity.unwrap().getUsername().retrieveUsername());
                }
                // The resulting command has the form pct exec <vmid> -- su -l [user] -c <command>,
                // with the init command passed literally.
                return builder.add("-c").addLiteral(command);
            }
        };
        control.setDumbOpen(openFunction);
        control.setTerminalOpen(openFunction);
        // The pct commands need the hypervisor's elevation; the source store ties this shell back
        // to the container.
        control.elevated(ProxmoxHelper.proxmoxElevation()).withSourceStore(this);

        // A password-based elevation handler is tried first and falls back to whatever handler the
        // control already had.
        if (identity != null && identity.unwrap().getPassword() != null) {
            control.setElevationHandler(new BaseElevationHandler(this, identity.unwrap().getPassword())
                    .orElse(control.getElevationHandler()));
        }
        // When the shell initialises, the container is marked running and its OS type and name are
        // recorded. A marker dialect is not stored; the previously recorded dialect is kept
        // instead.
        control.onInit(shellControl -> {
            var d = control.getOriginalShellDialect();
            setState(getState().toBuilder()
                    .osType(control.getOsType())
                    .shellDialect(d.isMarkerDialect() ? getState().getShellDialect() : d)
                    .running(true)
                    .osName(control.getOsName())
                    .build()
                    .asNeeded());
        });
        control.onStartupFail(throwable -> {
            // License failures leave the state untouched. Any other failure whose message lacks
            // "Failed to exec" also changes nothing.
            if (throwable instanceof LicenseRequiredException) {
                return;
            }

            // pct itself was reached, only the exec into the container failed
            if (throwable.getMessage() != null && throwable.getMessage().contains("Failed to exec")) {
                var newState = getState().toBuilder();
                newState.reachable(true);
                setState(newState.build().asNeeded());
            }
        });
        // If the install reports a required licensed feature, opening this shell demands that
        // feature.
        var asInstall = getInstall().getStore();
        var licensedFeature = asInstall.checkLicenseRequirement();
        if (licensedFeature.isPresent()) {
            control.requireLicensedFeature(licensedFeature.get());
        }
        return control;
    }

    @Override
    public ShellControl createGuestShell() throws ProcessOutputException {
        if (supportsSsh()) {
            return super.createGuestShell();
        }
        return createLxcShell();
    }

    @Override
    public boolean isLocallyTunnelable() {
        if (!isConfiguredForSsh()) {
            return false;
        }
        return super.isLocallyTunnelable();
    }

    @Override
    public FixedChildStore merge(FixedChildStore newStore) {
        var n = (ProxmoxContainerStore) newStore;
        // This keeps this store's settings but takes the name from the new store. The identity
        // already set here wins, and the new one is used only when this store has none.
        return toBuilder()
                .name(n.name)
                .identity(identity != null ? identity : n.identity)
                .build();
    }

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        // Validation runs in this order: the hypervisor host, every identity part if an identity
        // is set, parsing of the additional SSH options, and then the install. A checked exception
        // from any step propagates through SneakyThrows.
        Validators.nonNull(getHypervisorHost());
        Validators.isType(getHypervisorHost(), ShellStore.class);
        getHypervisorHost().getStore().checkComplete();
        if (identity != null) {
            identity.checkComplete();
            identity.checkCompleteUser();
            identity.checkCompletePassword();
            identity.checkCompleteSshIdentity();
        }
        SshConfig.parse(additionalOptions);
        Validators.nonNull(install);
        Validators.isType(install, ProxmoxInstallStore.class);
        install.checkComplete();
    }

    @Override
    public FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl sc) {
        // The given builder is changed in place by prepending the pct prefix, so ["uname"] becomes
        // pct exec 101 -- uname for vmid 101. The predicate yields the executeAndCheck result
        // under hypervisor elevation.
        return cc -> sc.command(cc.add(0, "pct", "exec", vmid + "", "--"))
                .elevated(ProxmoxHelper.proxmoxElevation())
                .executeAndCheck();
    }

    @Override
    public Class<VmStoreState> getStateClass() {
        return VmStoreState.class;
    }

    @Override
    public void prepareGuestShell(ShellControl sc) {
        var asInstall = getInstall().getStore();
        var licensedFeature = asInstall.checkLicenseRequirement();
        if (licensedFeature.isPresent()) {
            sc.requireLicensedFeature(licensedFeature.get());
        }
    }

    @Override
    @SneakyThrows
    public void updateGuestState(ShellControl sc) {
        // The status is refreshed first. A stopped container clears the reachability cache and
        // returns with its IP left as it was.
        refreshRunningState(sc);
        if (!getState().getRunning()) {
            setCache("reachableCheck", null);
            return;
        }

        var builder = getState().toBuilder();
        // The IP is looked up only when no custom IP is in use. If none is found, the IP is
        // cleared, reachability is set to false, and the method stops.
        if (getCustomIp() == null || !getCustomIp().use()) {
            var ip = ProxmoxHelper.getLxcIp(sc, vmid);
            if (ip.isEmpty()) {
                setState(builder.ip(null).reachable(false).build());
                return;
            }

            builder.ip(ip.get());
            setState(builder.build());
        }

        // A positive reachability result is cached until the container is no longer running
        var reachableCache = getCache("reachableCheck", Boolean.class, false);
        var reachable = reachableCache
                || PortReachability.isSshReachable(sc, getEffectiveIp(), getPort() != null ? getPort() : 22);
        setCache("reachableCheck", reachable);
        builder.reachable(reachable);
        if (!reachable) {
            // As a fallback, the guest's OS is detected by running commands inside the container
            // via guestExecPredicate, and that OS drives the VM-level reachability check.
            builder.reachable(VmReachability.checkReachable(this, sc, ShellOsDetector.detectOsFromCommands(guestExecPredicate(sc))));
        }

        setState(builder.build());
    }

    // Maps the container status to a lowercase state string and the running flag
    private void refreshRunningState(ShellControl sc) {
        var builder = getState().toBuilder();
        // The comparison is exact and case-sensitive: "RUNNING" gives stateString "running" and
        // running true. Any other value, or null, marks the container as not running and drops the
        // cached reachability.
        var status = ProxmoxHelper.getLxcStatus(sc, vmid);
        builder.stateString(status != null ? status.toLowerCase() : null);
        var running = "RUNNING".equals(status);
        if (!running) {
            setCache("reachableCheck", null);
        }
        builder.running(running);
        setState(builder.build());
    }

    @Override
    public void start() throws Exception {
        var asInstall = getInstall().getStore();
        // The license check throws before any command is sent to the host.
        asInstall.checkLicenseOrThrow();

        var baseSession = asInstall.getHost().getStore().getOrStartSession();
        baseSession.command(CommandBuilder.of().add("pct", "start", vmid + ""))
                .elevated(ProxmoxHelper.proxmoxElevation())
                .execute();
        // The state is read back through the same host session that issued the command.
        refreshRunningState(baseSession);
    }

    @Override
    public void stop() throws Exception {
        var asInstall = getInstall().getStore();
        asInstall.checkLicenseOrThrow();
        // Any open guest session is closed before the container is stopped.
        stopSessionIfNeeded();

        var baseSession = asInstall.getHost().getStore().getOrStartSession();
        baseSession.command(CommandBuilder.of().add("pct", "stop", vmid + ""))
                .elevated(ProxmoxHelper.proxmoxElevation())
                .execute();
        refreshRunningState(baseSession);
    }

    @Override
    public void pause() throws Exception {
        var asInstall = getInstall().getStore();
        asInstall.checkLicenseOrThrow();

        var controller = asInstall.getHost().getStore().getOrStartSession();
        controller.command(CommandBuilder.of().add("pct", "suspend", vmid + ""))
                .elevated(ProxmoxHelper.proxmoxElevation())
                .execute();
        // After suspend, running stays true only if the helper still reports exactly "RUNNING".
        refreshRunningState(controller);
    }
}
