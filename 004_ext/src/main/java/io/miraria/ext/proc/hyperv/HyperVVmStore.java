/*
 * Models a Hyper-V virtual machine that is reached through the host of its linked Hyper-V install.
 * Guest shells use SSH when the stored state marks the VM reachable. Otherwise, for Windows
 * guests, they use a PowerShell session opened from that host and keyed by the VM id.
 * updateGuestState and the start, stop and pause methods run VM commands through the install's
 * command view and write the results back into the shared VmStoreState via setState.
 */
package io.miraria.ext.proc.hyperv;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ConnectionFileSystem;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.Validators;
import io.miraria.core.FailableFunction;
import io.miraria.core.OsType;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;
import io.miraria.ext.proc.pss.PowerShellFileSystem;
import io.miraria.ext.proc.pss.PsSessionStore;
import io.miraria.ext.proc.ssh.SshSupport;
import io.miraria.ext.proc.vm.VmReachability;
import io.miraria.ext.proc.vm.VmSshStore;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.OptionalInt;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonTypeName("hyperVVm")
public final class HyperVVmStore extends VmSshStore<VmStoreState>
        implements FixedChildStore, NameableStore, PauseableStore, StartableStore, StoppableStore {

    /**
     * The install whose host runs this VM. checkComplete requires it, but getHypervisorHost still
     * tolerates null and returns null in that case.
     */
    private final DataStoreEntryRef<HyperVInstallStore> install;

    private final String name;

    /**
     * Identifies the VM to Hyper-V in every VM command and in the PowerShell session. Its hash
     * also serves as the fixed child id.
     */
    private final String vmId;

    @Override
    public boolean supportsDesktopAccess() {
        // A reachable flag of null, meaning it was never determined, counts as false.
        return Boolean.TRUE.equals(getState().getReachable());
    }

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        super.checkComplete();

        // The base checks run first. Then vmId and install must be present, and install must point
        // to a HyperVInstallStore before its own completeness is checked.
        Validators.nonNull(vmId);
        Validators.nonNull(install);

        Validators.isType(install, HyperVInstallStore.class);
        install.checkComplete();
    }

    @Override
    @SneakyThrows
    public ShellControl createGuestShell() {
        // A guest known to be reachable goes through the inherited SSH path. Unreachable guests
        // fall through to the Hyper-V specific path below.
        var running = Boolean.TRUE.equals(getState().getReachable());
        if (running) {
            return super.createGuestShell();
        }

        var osType = getState().getOsType();
        // Without SSH there is no way to run commands on non-Windows guests, so they fail here
        // with an expected error.
        if (osType != OsType.WINDOWS) {
            throw ErrorEventFactory.expected(new IllegalStateException(
                    "Unable to connect to VM as no running SSH server has been detected.\n\nHyper-V can't run commands on non Windows guest systems to start an SSH server automatically, so you have to do it by yourself."));
        }

        // Opens a PowerShell session from the install's host straight into the VM by its id,
        // authenticating with this store's identity.
        var source = PsSessionStore.builder()
                .gateway(install.getStore().getHost())
                .connectionMethod(PsSessionStore.VmId.builder().vmId(vmId).build())
                .identity(getIdentity())
                .build();
        return source.standaloneControl();
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHypervisorHost() {
        return install != null ? install.getStore().getHost() : null;
    }

    @Override
    public FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl proc) {
        // If the identity has no password strategy, the predicate reports failure for every
        // command and never prompts.
        var pass = getIdentity().unwrap().getPassword();
        if (pass instanceof SecretNoneStrategy) {
            return commandBuilder -> false;
        }

        return commandBuilder -> {
            // The password is queried on each call of the predicate. A null secret makes the call
            // return false without running anything.
            var prompt = pass.query().query("Password for guest VM", false).getSecret();
            if (prompt == null) {
                return false;
            }

            var input = prompt.getSecretValue();
            // The four script lines are joined with ";" into one PowerShell line, giving
            // "$username = ...;$password = ...;$cred = ...;Invoke-Command ...". The password is
            // embedded via literalArgument quoting, and the wrapped command is built for proc.
            var cmd = proc.command(
                    """
                    $username = "%s"
                    $password = convertto-securestring -String %s -AsPlainText -Force
                    $cred = new-object -typename System.Management.Automation.PSCredential -argumentlist $username, $password
                    Invoke-Command -VmID "%s" -Credential $cred -ScriptBlock { %s }
                    """
                            .formatted(
                                    getIdentity().unwrap().getUsername(),
                                    ShellDialects.POWERSHELL.literalArgument(input),
                                    vmId,
                                    commandBuilder.buildFull(proc))
                            .lines()
                            .collect(Collectors.joining(";")));
            // Marked sensitive because the command text contains the plain password.
            cmd.sensitive();

            // Success means stdout could be read. No exit code is inspected.
            return cmd.readStdoutIfPossible().isPresent();
        };
    }

    @Override
    public Class<VmStoreState> getStateClass() {
        return VmStoreState.class;
    }

    @Override
    public ShellControl prepareHostShell(ShellControl sc) {
        return sc.subShell(ShellDialects.POWERSHELL);
    }

    @Override
    public void prepareGuestShell(ShellControl guestControl) {
        guestControl.requireLicensedFeature(LicenseProvider.get().getFeature("hyperV"));
    }

    @Override
    @SneakyThrows
    public void updateGuestState(ShellControl shellControl) {
        // Builds the command view for this VM on the given shell and starts it for the duration of
        // the update. The administrator check runs before any VM query.
        var sp = install.getStore().commandView(shellControl).vm(vmId);
        try (var sc = sp.getShellControl().start()) {
            sp.getOwner().checkAdministrator();
            refreshVmState(sp);
            // For a stopped VM only stateString and running are refreshed. The IP, OS and
            // reachable values keep whatever they held before.
            if (!getState().getRunning()) {
                return;
            }

            var newState = getState().toBuilder();
            // The IP is only queried when no custom IP is configured or the custom one is
            // disabled.
            if (getCustomIp() == null || !getCustomIp().use()) {
                var ip = sp.getIpAddress();
                if (ip.isEmpty()) {
                    // Clears the IP and reachability before throwing, so a stale address is not
                    // kept for a VM without one.
                    setState(newState.ip(null).reachable(false).build());
                    throw ErrorEventFactory.expected(new IllegalStateException(
                            "Unable to determine external IP address for VM "
                                    + name
                                    + ".\n\nIs the VM fully running, has the network adapter initialized, and is the Hyper-V integration service running on the guest?"));
                }
                newState.ip(ip.get());
                // The new IP is stored immediately, so state reads made later in this update
                // already see it.
                setState(newState.build());
            }

            var osName = sp.getOsName();
            newState.osName(osName);
            // Maps the reported OS name to a type. "Windows Server 2022" gives WINDOWS, a name
            // containing "BSD" gives BSD, any other non-null name gives LINUX, and null stays
            // null.
            OsType.Any osType = osName == null
                    ? null
                    : (osName.contains("Windows")
                            ? OsType.WINDOWS
                            : (osName.contains("BSD") ? OsType.BSD : OsType.LINUX));
            newState.osType(osType);

            // Probes SSH from the host shell on the configured port, or on port 22 when none is
            // set.
            boolean reachable = SshSupport.isHostReachable(
                    sp.getShellControl(), getEffectiveIp(), getPort() != null ? getPort() : 22);
            newState.reachable(reachable);

            // Windows guests without SSH can still be reached through guest command execution
            if (!reachable && osType == OsType.WINDOWS) {
                newState.reachable(VmReachability.checkReachable(this, sc, osType));
            }

            // Writes OS name, OS type and reachability together. The builder still carries the IP
            // set above.
            setState(newState.build());
        }
    }

    private void refreshVmState(HyperVCommandView.VmCommandView sc) {
        var s = getState().toBuilder();
        var state = sc.getState();
        s.stateString(state);
        // Only the exact string "Running" counts as running. States such as "Off" or "Paused" give
        // false.
        s.running("Running".equals(state));
        setState(s.build());
    }

    @Override
    public FileSystem createFileSystem() throws Exception {
        // Both file systems wrap the same standalone control. Only reachability decides between
        // the connection-based and the PowerShell-based one.
        var proc = standaloneControl();
        var running = Boolean.TRUE.equals(getState().getReachable());
        if (running) {
            return new ConnectionFileSystem(proc);
        }

        return new PowerShellFileSystem(proc);
    }

    @Override
    public void start() throws Exception {
        // Checks the license first, then issues the command on the host session, starting that
        // session if needed. The state refresh afterwards lets the running flag reflect the
        // result.
        install.getStore().checkLicense();
        var sp = install.getStore()
                .commandView(install.getStore().getHost().getStore().getOrStartSession())
                .vm(vmId);
        sp.startVm();
        refreshVmState(sp);
    }

    @Override
    public void stop() throws Exception {
        // Same sequence as start, but issues a stop command.
        install.getStore().checkLicense();
        var sp = install.getStore()
                .commandView(install.getStore().getHost().getStore().getOrStartSession())
                .vm(vmId);
        sp.stopVm();
        refreshVmState(sp);
    }

    @Override
    public void pause() throws Exception {
        // Same sequence as start. Pausing is carried out as a suspend.
        install.getStore().checkLicense();
        var sp = install.getStore()
                .commandView(install.getStore().getHost().getStore().getOrStartSession())
                .vm(vmId);
        sp.suspendVm();
        refreshVmState(sp);
    }

    @Override
    public OptionalInt getFixedId() {
        // Equal VM ids give equal fixed ids, but distinct ids can share a hash code.
        return OptionalInt.of(vmId.hashCode());
    }

    @Override
    protected VmSshStore<?> withUseGatewayOption(Boolean dontUseGateway) {
        // Returns a modified copy. This instance is left unchanged.
        return toBuilder().dontUseGateway(dontUseGateway).build();
    }

    @Override
    public FixedChildStore merge(FixedChildStore newer) {
        // Expects newer to be a HyperVVmStore; any other type fails the cast. All fields of this
        // store are kept, and only a missing identity is filled in from newer.
        var n = ((HyperVVmStore) newer);
        return toBuilder()
                .identity(identity != null ? identity : n.identity)
                .build();
    }
}
