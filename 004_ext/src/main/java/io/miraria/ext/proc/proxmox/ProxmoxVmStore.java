/*
 * Models one Proxmox virtual machine, identified by its numeric vmid and reached through the
 * hypervisor store it references. Each of start, stop and pause first checks the license. It then
 * opens or reuses a session on the hypervisor's host, runs an elevated qm command and refreshes
 * the cached state from the VM status. updateGuestState builds on that refresh: for a running VM
 * it finds the guest IP through the guest agent unless a custom IP is in use, then tests SSH
 * reachability and falls back to a qm guest exec probe. State is changed by copying it to a
 * builder and storing the result with setState.
 */
package io.miraria.ext.proc.proxmox;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.JsonProcessingException;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.FailableFunction;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.proc.ssh.SshConfigUtil;
import io.miraria.ext.proc.util.ExecPredicates;
import io.miraria.ext.proc.vm.VmGuestExec;
import io.miraria.ext.proc.vm.VmSshStore;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("proxmoxVm")
@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public final class ProxmoxVmStore extends VmSshStore<ProxmoxVmState> implements HypervisorVm {
    private final DataStoreEntryRef<ProxmoxHypervisorStore> install;
    private final int vmid;
    private final String name;

    /**
     * Builds the qm monitor command for this VM, elevated on the hypervisor host, and returns it
     * without running it so the caller chooses how to execute it.
     */
    public CommandControl monitorCommand() throws Exception {
        return install
                .getStore()
                .getHost()
                .getStore()
                .getOrStartSession()
                .command(builder -> builder.add("qm", "monitor", "" + getVmid()))
                .elevated(ProxmoxCommands.elevation());
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        // The cast assumes other is a ProxmoxVmStore, and any other type throws
        // ClassCastException. The result keeps this store's fields but takes other's name, and
        // keeps this identity unless it is null, in which case other's identity is used.
        var con = (ProxmoxVmStore) other;
        return toBuilder().name(con.name).identity(identity != null ? identity : con.identity)
                .build();
    }

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        super.checkComplete();
        Validators.nonNull(install);
        // Rejects an install reference that points at another store type before that store's own
        // completeness is checked.
        Validators.isType(install, ProxmoxHypervisorStore.class);
        install.checkComplete();
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHypervisorHost() {
        // Returns null when no hypervisor is referenced, so callers must handle a missing host.
        return install != null ? install.getStore().getHost() : null;
    }

    @Override
    public FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl parent) {
        // The guest command is reported as successful only when the JSON reply is an object whose
        // exitcode is 0. No output, a non-object reply or a missing exitcode all give false, and a
        // reply of {"exitcode":1} also gives false.
        return command -> {
            // Prefix the guest command with the qm guest exec invocation
            var r = parent.command(command.add(0, "qm", "guest", "exec", "" + vmid, "--"))
                    .elevated(ProxmoxCommands.elevation())
                    .readStdoutIfPossible();
            if (r.isEmpty()) {
                return false;
            }

            var tree = JacksonMapper.getDefault().readTree(r.get());
            if (!tree.isObject() || !tree.has("exitcode")) {
                return false;
            }

            return tree.required("exitcode").asInt() == 0;
        };
    }

    @Override
    public Class<ProxmoxVmState> getStateClass() {
        return ProxmoxVmState.class;
    }

    @Override
    public void prepareGuestShell(ShellControl shellControl) {
        // The guest shell is marked as needing a licensed feature only when the hypervisor store
        // reports such a requirement.
        getInstall().getStore().checkLicenseRequirement().ifPresent(shellControl::requireLicensedFeature);
    }

    @Override
    public void updateGuestState(ShellControl parent) throws JsonProcessingException {
        // The status refresh must come first because running is derived from it; a VM that is not
        // running keeps its previous ip and reachable values.
        refreshVmState(parent);
        if (!getState().getRunning()) {
            return;
        }

        // The builder is taken after the refresh so it carries the new status, and it collects ip
        // and reachable before the final setState.
        var n = getState().toBuilder();
        if (getCustomIp() == null || !getCustomIp().use()) {
            ProxmoxCommands.ensureGuestAgent(parent, vmid);
            var ip = ProxmoxCommands.getIpAddress(parent, vmid);
            // Clears the address and marks the VM unreachable before throwing, so no stale IP
            // stays in the stored state.
            if (ip.isEmpty()) {
                setState(n.ip(null).reachable(false).build());
                throw ErrorEventFactory.expected(new IllegalStateException(
                        "Unable to determine external IP address for vmid " + vmid + " via network-get-interfaces"));
            }
            // The new address is stored here, before the reachability check below reads
            // getEffectiveIp.
            n.ip(ip.get());
            setState(n.build());
        }

        // Port 22 is used when no port is configured.
        var reachable =
                SshConfigUtil.isReachable(parent, getEffectiveIp(), getPort() != null ? getPort() : 22);
        n.reachable(reachable);
        // When SSH cannot be reached, reachability instead depends on whether commands can run
        // through the guest agent via guestExecPredicate.
        if (!reachable) {
            n.reachable(VmGuestExec.guestReachable(
                    this, parent, ExecPredicates.wrap(guestExecPredicate(parent))));
        }

        setState(n.build());
    }

    /**
     * Sets running only when the status string is exactly "running"; any other value, such as
     * "stopped", sets it to false while stateString keeps the raw text.
     */
    private void refreshVmState(ShellControl parent) {
        var s = getState().toBuilder();
        var status = ProxmoxCommands.getVmStatus(parent, vmid);
        s.stateString(status);
        s.running("running".equals(status));
        setState(s.build());
    }

    @Override
    public void start() throws Exception {
        getInstall().getStore().checkLicenseOrThrow();
        var elevatedSession = getInstall().getStore().getHost().getStore().getOrStartSession();
        var statusOut =
                elevatedSession
                        .command(CommandBuilder.of().add("qm", "status", "" + getVmid()))
                        .elevated(ProxmoxCommands.elevation())
                        .readStdoutOrThrow();
        // A paused or suspended VM has to be resumed rather than started, so the status output is
        // searched for either word. For example, "status: paused" selects qm resume and "status:
        // stopped" selects qm start.
        var needsResume = statusOut.contains("paused") || statusOut.contains("suspended");

        elevatedSession
                .command(CommandBuilder.of()
                        .add("qm", needsResume ? "resume" : "start", "" + getVmid()))
                .elevated(ProxmoxCommands.elevation())
                .execute();
        // Re-reads the status so the cached state reflects the command that just ran.
        refreshVmState(elevatedSession);
    }

    @Override
    public void stop() throws Exception {
        getInstall().getStore().checkLicenseOrThrow();
        var elevatedSession = getInstall().getStore().getHost().getStore().getOrStartSession();
        elevatedSession
                .command(CommandBuilder.of().add("qm", "stop", "" + getVmid()))
                .elevated(ProxmoxCommands.elevation())
                .execute();
        refreshVmState(elevatedSession);
    }

    @Override
    public void pause() throws Exception {
        // Pausing uses qm suspend, which start later detects through the status text and undoes
        // with qm resume.
        getInstall().getStore().checkLicenseOrThrow();
        var elevatedSession = getInstall().getStore().getHost().getStore().getOrStartSession();
        elevatedSession
                .command(CommandBuilder.of().add("qm", "suspend", "" + getVmid()))
                .elevated(ProxmoxCommands.elevation())
                .execute();
        refreshVmState(elevatedSession);
    }

    @Override
    public int getVmid() {
        return vmid;
    }
}
