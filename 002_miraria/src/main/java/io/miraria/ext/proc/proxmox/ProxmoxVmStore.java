/*
 * Models a Proxmox QEMU VM whose lifecycle is driven by qm commands, run with Proxmox elevation in
 * the install host's shell session. Start, stop and pause each end by refreshing the running flag
 * and raw status string in the state. updateGuestState adds the guest IP from the guest agent and
 * a reachability flag, and keeps a reachableCheck cache entry that is cleared whenever the VM is
 * found not running. Commands can also run inside the guest via qm guest exec, which feeds OS
 * detection when the SSH port probe fails.
 */
package io.miraria.ext.proc.proxmox;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellControl;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FailableFunction;
import io.miraria.core.JacksonMapper;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;
import io.miraria.ext.proc.network.PortReachability;
import io.miraria.ext.proc.util.ShellOsDetector;
import io.miraria.ext.proc.vm.VmReachability;
import io.miraria.ext.proc.vm.VmSshStore;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@EqualsAndHashCode(callSuper = true)
@JsonTypeName("proxmoxVm")
@SuperBuilder(toBuilder = true)
@Jacksonized
@ToString(callSuper = true)
public final class ProxmoxVmStore extends ProxmoxGuestStore<ProxmoxVmStoreState> {

    /**
     * Checks run in order: inherited fields first, then install must be present and be a
     * ProxmoxInstallStore, and only then is the install itself checked.
     */
    @SneakyThrows
    @Override
    public void checkComplete() throws ValidationException {
        super.checkComplete();
        Validators.nonNull(install);
        Validators.isType(install, ProxmoxInstallStore.class);
        install.checkComplete();
    }

    @Override
    protected VmSshStore<?> withUseGatewayOption(Boolean b) {
        return toBuilder().dontUseGateway(b).build();
    }

    public CommandControl monitorCommand() throws Exception {
        return ((getInstall().getStore().getHost().getStore()))
                .getOrStartSession()
                .command(pc -> pc.add("qm", "monitor", getVmid() + ""))
                .elevated(ProxmoxHelper.proxmoxElevation());
    }

    /**
     * The other store's name always wins. Identity stays this store's own unless it is null, and
     * all other fields come from this store. The other store must be a ProxmoxVmStore, otherwise
     * the cast throws.
     */
    @Override
    public FixedChildStore merge(FixedChildStore other) {
        var o = (ProxmoxVmStore) other;
        return toBuilder()
                .name(o.name)
                .identity(identity != null ? identity : o.identity)
                .build();
    }

    /**
     * Returns a function that runs the given command inside the guest via qm guest exec <vmid> --
     * and reads the JSON it prints. For example, exitcode 0 yields true and exitcode 1 yields
     * false. No output, or JSON without exitcode, also yields false.
     */
    @Override
    public FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl pc) {
        return cmd -> {
            var cc = pc.command(cmd.add(0, "qm", "guest", "exec", getVmid() + "", "--"))
                    .elevated(ProxmoxHelper.proxmoxElevation())
                    .readStdoutIfPossible();
            if (cc.isEmpty()) {
                return false;
            }

            var node = JacksonMapper.getDefault().readTree(cc.get());
            if (node.isObject() && node.has("exitcode")) {
                var exit = node.required("exitcode").asInt();
                return exit == 0;
            }

            return false;
        };
    }

    @Override
    public Class<ProxmoxVmStoreState> getStateClass() {
        return ProxmoxVmStoreState.class;
    }

    @Override
    public void prepareGuestShell(ShellControl pc) {
        getInstall().getStore().checkLicenseRequirement().ifPresent(pc::requireLicensedFeature);
    }

    @Override
    protected Exception createReachableException() {
        // The superclass exception is returned unchanged; only the error event prepared for it
        // gains the Proxmox networking documentation link.
        var e = super.createReachableException();
        ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e).documentationLink(DocumentationLink.PROXMOX_NETWORKING));
        return e;
    }

    @Override
    @SneakyThrows
    public void updateGuestState(ShellControl pc) {
        // Running state is refreshed first. A stopped VM gets no IP lookup or reachability probe,
        // and its cached check is cleared.
        refreshRunningState(pc);
        if (!getState().getRunning()) {
            setCache("reachableCheck", null);
            return;
        }

        var stateBuilder = getState().toBuilder();

        // Read out IP if possible
        if (getCustomIp() == null || !getCustomIp().use()) {
            ProxmoxHelper.checkGuestAgent(pc, vmid);
            var ip = ProxmoxHelper.getVmIp(pc, vmid);
            // An empty result stores ip null and reachable false before throwing, so the state
            // keeps no stale address; the error is marked expected and carries a documentation
            // link.
            if (ip.isEmpty()) {
                setState(stateBuilder.ip(null).reachable(false).build());
                var e = new IllegalStateException("Unable to determine external IP address for vm " + name + " via network-get-interfaces\n\nIs the VM fully started up, has the network interface initialized, and is the QEMU guest agent running on the guest?");
                ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e)
                        .expected()
                        .documentationLink(DocumentationLink.PROXMOX_NETWORKING));
                throw e;
            } else {
                stateBuilder.ip(ip.get());
                setState(stateBuilder.build());
            }
        }

        var reachable = false;
        // Only a cached true skips the port probe. A missing or false entry probes port 22, or the
        // configured port when one is set.
        if (getCache("reachableCheck", Boolean.class, false)) {
            reachable = true;
        } else {
            // Check the port from the host shell; the result is cached either way
            reachable = PortReachability.isSshReachable(pc, getEffectiveIp(), getPort() != null ? getPort() : 22);
        }
        setCache("reachableCheck", reachable);

        stateBuilder.reachable(reachable);
        // The fallback result goes into the state but not into the cache, so a VM found reachable
        // only this way is probed again on the next update.
        if (!reachable) {
            stateBuilder.reachable(VmReachability.checkReachable(this, pc, ShellOsDetector.detectOsFromCommands(guestExecPredicate(pc))));
        }

        setState(stateBuilder.build());
    }

    /**
     * running is true only when the output is exactly running. Any other string, such as stopped,
     * is still stored as stateString.
     */
    private void refreshRunningState(ShellControl pc) {
        var stateBuilder = getState().toBuilder();
        var out = ProxmoxHelper.getVmStatus(pc, vmid);
        var running = "running".equals(out);
        stateBuilder.stateString(out);
        if (!running) {
            setCache("reachableCheck", null);
        }
        stateBuilder.running(running);
        setState(stateBuilder.build());
    }

    @Override
    public void start() throws Exception {
        getInstall().getStore().checkLicenseOrThrow();

        var control = ((getInstall().getStore().getHost().getStore()))
                .getOrStartSession();
        var status = control.command(CommandBuilder.of().add("qm", "status", getVmid() + ""))
                .elevated(ProxmoxHelper.proxmoxElevation())
                .readStdoutOrThrow();
        // Output containing paused or suspended, such as status: paused, selects qm resume;
        // anything else selects qm start. This lets start also resume a VM left suspended by
        // pause.
        var paused = status.contains("paused") || status.contains("suspended");
        var cmd = paused ? "resume" : "start";
        control.command(CommandBuilder.of().add("qm", cmd, getVmid() + ""))
                .elevated(ProxmoxHelper.proxmoxElevation())
                .execute();
        refreshRunningState(control);
    }

    @Override
    public void stop() throws Exception {
        getInstall().getStore().checkLicenseOrThrow();

        stopSessionIfNeeded();

        var control = ((getInstall().getStore().getHost().getStore()))
                .getOrStartSession();
        control.command(CommandBuilder.of().add("qm", "stop", getVmid() + ""))
                .elevated(ProxmoxHelper.proxmoxElevation())
                .execute();
        refreshRunningState(control);
    }

    @Override
    public void pause() throws Exception {
        getInstall().getStore().checkLicenseOrThrow();

        var control = ((getInstall().getStore().getHost().getStore()))
                .getOrStartSession();
        // A VM suspended here reports a status that start later detects and resumes.
        control.command(CommandBuilder.of().add("qm", "suspend", getVmid() + ""))
                .elevated(ProxmoxHelper.proxmoxElevation())
                .execute();
        refreshRunningState(control);
    }
}
