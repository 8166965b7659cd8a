/*
 * Models a virtual machine on a hypervisor host that is managed through the host's qm tool. Start,
 * stop, pause and the monitor run qm elevated on the install's host session, and start, stop and
 * pause then re-read the VM status into the store state. updateGuestState refreshes the running
 * flag and, unless a custom IP is in use, resolves the guest IP through the guest agent. It then
 * decides reachability from a cached earlier success, a network check or a guest exec probe. The
 * reachableCheck cache entry is cleared whenever the VM is seen not running.
 */
package io.miraria.ext.proc.proxmox;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.Validators;
import io.miraria.core.FailableFunction;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.proc.network.NetworkChecks;
import io.miraria.ext.proc.util.ExecPredicates;
import io.miraria.ext.proc.vm.VmSshStore;
import io.miraria.ext.proc.vm.VmStateChecker;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@JsonTypeName("proxmoxVm")
@SuperBuilder(toBuilder = true)
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class ProxmoxVmStore extends ProxmoxContainerStoreBase<ProxmoxVmStoreState> {

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        // Requires a non-null install of the install store type, then validates that install too,
        // so an incomplete install makes the VM incomplete.
        super.checkComplete();
        Validators.nonNull(install);
        Validators.isType(install, ProxmoxInstallStore.class);
        install.checkComplete();
    }

    @Override
    protected VmSshStore<?> withUseGatewayOption(Boolean dontUseGateway) {
        // Returns a modified copy built through toBuilder; this store keeps its old gateway
        // setting.
        var d = this.toBuilder().dontUseGateway(dontUseGateway).build();
        return d;
    }

    public CommandControl monitorCommand() throws Exception {
        return getInstall()
                .getStore()
                .getHost()
                .getStore()
                .getOrStartSession()
                .command(cmd -> cmd.add(
                        "qm", "monitor", getVmid() + ""))
                .elevated(ProxmoxCli.elevation());
    }

    @Override
    public FixedChildStore merge(FixedChildStore json) {
        // Takes the name from the incoming store. It keeps this store's identity when one is set
        // and uses the incoming identity only when this one is null. All other fields stay as they
        // are in this store.
        var t = (ProxmoxVmStore) json;
        return toBuilder()
                .name(t.name)
                .identity(identity != null ? identity : t.identity)
                .build();
    }

    @Override
    public FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl control) {
        return command -> {
            // The passed builder is prefixed in place with qm guest exec, the VM id and a double
            // dash, so the command runs inside the guest and qm prints a JSON result.
            Optional<String> out = control.command(command.add(0, "qm", "guest", "exec", vmid + "", "--"))
                    .elevated(ProxmoxCli.elevation())
                    .readStdoutIfPossible();
            if (out.isEmpty()) {
                return false;
            }

            var n = JacksonMapper.getDefault().readTree(out.get());
            // Only a JSON object with an exitcode field can succeed. For example, {"exitcode":0}
            // yields true, while a code of 1, a missing field or empty output yields false.
            if (n.isObject() && n.has("exitcode")) {
                var code = n.required("exitcode").asInt();
                return code == 0;
            }

            return false;
        };
    }

    @Override
    public Class<ProxmoxVmStoreState> getStateClass() {
        return ProxmoxVmStoreState.class;
    }

    @Override
    public void prepareGuestShell(ShellControl control) {
        // If the install reports a licensed feature requirement, the guest shell is marked as
        // needing that feature.
        var l = getInstall().getStore().checkLicenseRequirement();
        l.ifPresent(licensedFeature -> control.requireLicensedFeature(licensedFeature));
    }

    @Override
    protected Exception createReachableException() {
        var ex = super.createReachableException();
        // The base exception is returned unchanged, but it is preconfigured with the networking
        // documentation link for error reporting.
        ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex).documentationLink(DocumentationLink.PROXMOX_NETWORKING));
        return ex;
    }

    @Override
    public void updateGuestState(ShellControl sc) {
        // Cache running state
        refreshRunningState(sc);

        if (!getState().getRunning()) {
            setCache("reachableCheck", null);
            return;
        }

        var newState = ((ProxmoxVmStoreState) getState()).toBuilder();
        // Check ip address as well
        if (getCustomIp() == null || !getCustomIp().use()) {
            // The guest agent is prepared before it is asked for the external IP. An empty result
            // records no IP and unreachable in the state, then throws an expected error.
            ProxmoxCli.prepareGuestAgent(sc, vmid);
            var ip = ProxmoxCli.fetchExternalIp(sc, vmid);
            if (ip.isEmpty()) {
                setState(newState.ip(null).reachable(false).build());
                var ex =
                        new IllegalStateException("Unable to determine external IP address for vm " + name + " via " +
                                "network-get-interfaces\n\n" +
                                "Is the VM fully started up, has the network interface initialized, and is the QEMU guest agent running on the guest?");
                ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex).expected().documentationLink(DocumentationLink.PROXMOX_NETWORKING));
                throw ex;
            }

            newState.ip(ip.get());
            setState(newState.build());
        }

        // Perform network reachability test
        // We can skip connection checks if the connection was established once before
        var alreadyCheckedOnce = getCache("reachableCheck", Boolean.class, false);
        var reachable = alreadyCheckedOnce || NetworkChecks.isReachable(sc, getEffectiveIp(), getPort() != null ? getPort() : 22);
        setCache("reachableCheck", reachable);
        newState.reachable(reachable);
        // When the network probe fails, VmStateChecker with a guest exec predicate decides
        // reachability instead. Only the failed probe result goes into the cache.
        if (!reachable) {
            newState.reachable(VmStateChecker.check(this, sc, ExecPredicates.toPredicate(guestExecPredicate(sc))));
        }
        setState(newState.build());
    }

    private void refreshRunningState(ShellControl sc) {
        var ps = getState().toBuilder();
        // The status string is stored as it is. Only the exact value running counts as running,
        // and any other value clears the reachability cache.
        var stateString = ProxmoxCli.fetchStatus(sc, vmid);
        ps.stateString(stateString);
        var running = "running".equals(stateString);
        if (!running) {
            setCache("reachableCheck", null);
        }
        ps.running(running);
        setState(ps.build());
    }

    @Override
    public void start() throws Exception {
        getInstall().getStore().checkLicenseOrThrow();
        var sc = getInstall().getStore().getHost().getStore().getOrStartSession();
        var out = sc.command(
                        CommandBuilder.of().add("qm", "status", getVmid() + ""))
                .elevated(ProxmoxCli.elevation())
                .readStdoutOrThrow();
        // Status output containing paused or suspended selects qm resume, and any other output
        // selects qm start. For example, the output status: paused with id 101 runs qm resume 101.
        sc.command(CommandBuilder.of()
                        .add(
                                "qm",
                                out.contains("paused") || out.contains("suspended") ? "resume" : "start",
                                getVmid() + ""))
                .elevated(ProxmoxCli.elevation())
                .execute();
        // The state is re-read after the command, so the running flag matches what qm now reports.
        refreshRunningState(sc);
    }

    @Override
    public void stop() throws Exception {
        getInstall().getStore().checkLicenseOrThrow();
        var sc = getInstall().getStore().getHost().getStore().getOrStartSession();
        sc.command(CommandBuilder.of().add("qm", "stop", getVmid() + ""))
                .elevated(ProxmoxCli.elevation())
                .execute();
        refreshRunningState(sc);
    }

    @Override
    public void pause() throws Exception {
        getInstall().getStore().checkLicenseOrThrow();
        var sc = getInstall().getStore().getHost().getStore().getOrStartSession();
        sc.command(CommandBuilder.of().add("qm", "suspend", getVmid() + ""))
                .elevated(ProxmoxCli.elevation())
                .execute();
        refreshRunningState(sc);
    }
}
