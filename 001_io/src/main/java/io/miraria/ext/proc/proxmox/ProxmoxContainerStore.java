/*
 * Models a container guest on a hypervisor host and opens shells into it either over SSH or by
 * running `pct exec <vmid> -- su -l` through the host's own shell. The store's VmStoreState is
 * rebuilt with toBuilder and setState in several places: the init and startup-failure callbacks of
 * createLxcShell, updateGuestState and refreshRunningState. updateGuestState refreshes the running
 * flag first, then resolves the IP unless a custom IP is in use, then tests reachability. A
 * positive result is cached under "reachableCheck" until the container is seen as not running.
 * Start, stop and pause each check the license, run pct on the install host's session and refresh
 * the running state.
 */
package io.miraria.ext.proc.proxmox;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.JsonProcessingException;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.process.BaseElevationHandler;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.Validators;
import io.miraria.core.FailableFunction;
import io.miraria.ext.proc.network.NetworkChecks;
import io.miraria.ext.proc.ssh.SshConfig;
import io.miraria.ext.proc.util.ExecPredicates;
import io.miraria.ext.proc.vm.VmSshStore;
import io.miraria.ext.proc.vm.VmStateChecker;
import io.miraria.ext.proc.vm.VmStoreState;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonTypeName("proxmoxContainer")
public final class ProxmoxContainerStore extends ProxmoxContainerStoreBase<VmStoreState> {

    /**
     * Returns a rebuilt copy in which only the gateway flag differs; this instance is not changed.
     */
    @Override
    protected VmSshStore<?> withUseGatewayOption(Boolean useGateway) {
        return toBuilder().dontUseGateway(useGateway).build();
    }

    /**
     * A username alone does not count. A port and an identity must both be set, and the identity
     * must hold a password or an SSH identity. The provider also uses this result to label the
     * entry "SSH" or "PCT".
     */
    public boolean isConfiguredForSsh() {
        return port != null && identity != null && (identity.unwrap().getPassword() != null || identity.unwrap().getSshIdentity() != null);
    }

    @Override
    public ShellControl createGuestShell() throws JsonProcessingException {
        // Uses SSH only when it is configured and reachable is exactly TRUE. A null reachable
        // state counts as unreachable, so the shell falls back to pct.
        return isConfiguredForSsh() && Boolean.TRUE.equals(getState().getReachable()) ? super.createGuestShell() : createLxcShell();
    }

    /**
     * Builds the same pct command as createLxcShell but adds no user name. It runs the command as
     * a one-off on the hypervisor host's standalone control.
     */
    public CommandControl createLxcTerminalCommand() throws Exception {
        CommandBuilder cb = CommandBuilder.of().add("pct", "exec", getVmid() + "", "--", "su", "-l");
        return getHypervisorHost().getStore().standaloneControl().command(cb);
    }

    @SneakyThrows
    public ShellControl createLxcShell() {
        var open = new ShellOpenFunction() {

            private final ProxmoxContainerStore container = ProxmoxContainerStore.this;

            private CommandBuilder prepare() {
                var cb = CommandBuilder.of().add("pct", "exec", container.getVmid() + "", "--", "su", "-l");
                // With an identity user, su logs in as that user, e.g. `pct exec 101 -- su -l
                // alice`. Without one, su -l gets no user argument.
                if (identity != null && identity.unwrap().getUsername().hasUser()) {
                    cb.addQuoted(identity.unwrap().getUsername().retrieveUsername());
                }
                return cb;
            }

            @Override
            public CommandBuilder prepareWithoutInitCommand() throws Exception {
                return prepare();
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) throws Exception {
                // The init command goes through su's -c as a single literal argument, e.g. `pct
                // exec 101 -- su -l -c <command>`.
                return prepare().add("-c").addLiteral(command);
            }
        };
        var control = getHypervisorHost().getStore().standaloneControl().subShell();
        control.setDumbOpen(open);
        control.setTerminalOpen(open);
        // pct needs host elevation through the ProxmoxCli handler. If the identity has a password,
        // a BaseElevationHandler for it is tried first and falls back to the handler set here.
        control.elevated(ProxmoxCli.elevationHandler()).withSourceStore(this);
        if (identity != null && identity.unwrap().getPassword() != null) {
            control.setElevationHandler(new BaseElevationHandler(this, identity.unwrap().getPassword()).orElse(control.getElevationHandler()));
        }
        // After a successful start the state gets the OS type and name and is marked running. A
        // marker dialect is not stored, so the earlier shellDialect is kept.
        control.onInit(shellControl -> {
            var dialect = control.getOriginalShellDialect();
            var s = getState();
            setState(s.toBuilder()
                    .osType(control.getOsType())
                    .shellDialect(dialect.isMarkerDialect() ? s.getShellDialect() : dialect)
                    .running(true)
                    .osName(control.getOsName())
                    .build().asNeeded());
        });
        // A missing license leaves the state untouched. A failure whose message contains "Failed
        // to exec" still sets reachable to true.
        control.onStartupFail(throwable -> {
            if (throwable instanceof LicenseRequiredException) {
                return;
            }

            var noPctFound = throwable.getMessage() != null && throwable.getMessage().contains("Failed to exec");
            if (noPctFound) {
                var s = getState().toBuilder();
                s.reachable(true);
                setState(s.build().asNeeded());
            }
        });
        var sub = getInstall().getStore().checkLicenseRequirement();
        if (sub.isPresent()) {
            control.requireLicensedFeature(sub.get());
        }
        return control;
    }

    /**
     * Keeps this store's fields but takes the other store's name. This store's identity wins, and
     * the other's is used only when this one is null. A different store type fails the cast.
     */
    @Override
    public FixedChildStore merge(FixedChildStore other) {
        var o = (ProxmoxContainerStore) other;
        return toBuilder()
                .name(o.name)
                .identity(identity != null ? identity : o.identity)
                .build();
    }

    /**
     * The hypervisor host is checked first, then the identity parts, then the SSH options, then
     * the install. Parsing additionalOptions as SSH config makes malformed options fail validation
     * here.
     */
    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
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

    /**
     * Inserts `pct exec <vmid> --` at index 0 of the given builder, which changes cc itself. It
     * then runs the command elevated on the parent. For example, `uname` becomes `pct exec 101 --
     * uname`, and the executeAndCheck result is returned.
     */
    @Override
    public FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl parent) {
        return cc -> {
            var withoutElevation = parent.command(cc.add(0, "pct", "exec", vmid + "", "--"))
                    .elevated(ProxmoxCli.elevationHandler())
                    .executeAndCheck();
            return withoutElevation;
        };
    }

    @Override
    public Class<VmStoreState> getStateClass() {
        return VmStoreState.class;
    }

    /**
     * Applies the same install license requirement that createLxcShell adds to its own shell.
     */
    @Override
    public void prepareGuestShell(ShellControl sc) {
        var sub = getInstall().getStore().checkLicenseRequirement();
        if (sub.isPresent()) {
            sc.requireLicensedFeature(sub.get());
        }
    }

    @Override
    public void updateGuestState(ShellControl sc) {
        refreshRunningState(sc);
        // A stopped container clears the cached reachability, so the next update probes again.
        if (!getState().getRunning()) {
            setCache("reachableCheck", null);
            return;
        }

        var s = getState().toBuilder();
        // With no custom IP, or one that is switched off, the IP comes from the host. When none is
        // found, ip is cleared, reachable is set to false and the port probe is skipped.
        if (getCustomIp() == null || !getCustomIp().use()) {
            var ip = ProxmoxCli.queryContainerIp(sc, vmid);
            if (ip.isEmpty()) {
                s.ip(null);
                s.reachable(false);
                setState(s.build());
                return;
            }

            s.ip(ip.get());
            setState(s.build());
        }

        // Once a probe has succeeded, the cached true skips the port check until a non-running
        // state clears it. The SSH port defaults to 22.
        var hasBeenReachable = getCache("reachableCheck", Boolean.class, false);
        var reachable = hasBeenReachable || NetworkChecks.isPortReachable(sc, getEffectiveIp(), getPort() != null ? getPort() : 22);
        setCache("reachableCheck", reachable);
        s.reachable(reachable);
        // When the port is closed, VmStateChecker is tried with the pct exec predicate. Its result
        // goes into the state but not into the cache.
        if (!reachable) {
            s.reachable(VmStateChecker.checkReachable(this, sc, ExecPredicates.of(guestExecPredicate(sc))));
        }
        setState(s.build());
    }

    /**
     * Only the exact string "RUNNING" counts as running. The stored stateString is lower-cased,
     * and a null state leaves stateString null with running false.
     */
    private void refreshRunningState(ShellControl sc) {
        var s = getState().toBuilder();
        var state = ProxmoxCli.queryContainerState(sc, vmid);
        s.stateString(state != null ? state.toLowerCase() : null);
        var isRunning = "RUNNING".equals(state);
        if (!isRunning) {
            setCache("reachableCheck", null);
        }
        s.running(isRunning);
        setState(s.build());
    }

    /**
     * Uses the install host's session, which must be a ShellStore. stop and pause follow the same
     * steps with `pct stop` and `pct suspend`.
     */
    @Override
    public void start() throws Exception {
        getInstall().getStore().checkLicenseOrThrow();

        var sc = ((ShellStore)getInstall().getStore().getHost().getStore()).getOrStartSession();
        sc.command(CommandBuilder.of().add("pct", "start", vmid + ""))
                .elevated(ProxmoxCli.elevationHandler())
                .execute();
        refreshRunningState(sc);
    }

    @Override
    public void stop() throws Exception {
        getInstall().getStore().checkLicenseOrThrow();

        var sc = ((ShellStore)getInstall().getStore().getHost().getStore()).getOrStartSession();
        sc.command(CommandBuilder.of().add("pct", "stop", vmid + ""))
                .elevated(ProxmoxCli.elevationHandler())
                .execute();
        refreshRunningState(sc);
    }

    @Override
    public void pause() throws Exception {
        getInstall().getStore().checkLicenseOrThrow();

        var sc = ((ShellStore)getInstall().getStore().getHost().getStore()).getOrStartSession();
        sc.command(CommandBuilder.of().add("pct", "suspend", vmid + ""))
                .elevated(ProxmoxCli.elevationHandler())
                .execute();
        refreshRunningState(sc);
    }
}
