/*
 * Models one Hyper-V virtual machine as a store that sits under a Hyper-V install entry and
 * reaches the guest either over SSH or, for Windows guests without SSH, through a PowerShell
 * session on the Hyper-V host. updateGuestState and refreshVmState run Hyper-V queries through the
 * install's command view for this VM id. They write the results into the immutable VmStoreState by
 * copying it to a builder and calling setState. A successful reachability probe is cached under
 * "reachableCheck" and cleared whenever the VM is found not running. start, stop and pause run on
 * the host session and then refresh the running state.
 */
package io.miraria.ext.proc.hyperv;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.JsonProcessingException;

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
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.Validators;
import io.miraria.core.FailableFunction;
import io.miraria.core.OsType;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;
import io.miraria.ext.proc.PowerShellControl;
import io.miraria.ext.proc.network.NetworkChecks;
import io.miraria.ext.proc.pss.PowerShellFileSystem;
import io.miraria.ext.proc.pss.PsSessionStore;
import io.miraria.ext.proc.vm.VmSshStore;
import io.miraria.ext.proc.vm.VmStateChecker;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.OptionalInt;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@JsonTypeName("hyperVVm")
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class HyperVVmStore extends VmSshStore<VmStoreState> implements FixedChildStore, NameableStore, PauseableStore, StartableStore, StoppableStore {

    /**
     * Hyper-V install entry whose host supplies the gateway shell and the command view;
     * checkComplete requires it to be non-null and to hold a HyperVStore.
     */
    DataStoreEntryRef<HyperVStore> install;
    String name;
    /**
     * Identifier handed to every Hyper-V command for this VM, the -VmID of the guest exec script
     * and the PowerShell session target; it is also hashed into the fixed child id.
     */
    String vmId;

    @Override
    public boolean supportsDesktopAccess() {
        // A null reachable flag, meaning state not yet determined, counts as false, so desktop
        // access needs a positive result from the last update.
        return Boolean.TRUE.equals(getState().getReachable());
    }

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        // The inherited checks run first; install is type-checked before its own checkComplete is
        // called, so a wrong store type fails with a validation error.
        super.checkComplete();
        Validators.nonNull(vmId);
        Validators.nonNull(install);
        Validators.isType(install, HyperVStore.class);
        install.checkComplete();
    }

    @Override
    @SneakyThrows
    public ShellControl createGuestShell() throws JsonProcessingException {
        // Reachable is set by updateGuestState from the SSH port probe, so a true value means the
        // inherited SSH connection should work.
        if (Boolean.TRUE.equals(getState().getReachable())) {
            return super.createGuestShell();
        }

        // Without SSH, only Windows guests can be reached via a PowerShell session
        if (getState().getOsType() != OsType.WINDOWS) {
            throw ErrorEventFactory.expected(new IllegalStateException("""
                    Unable to connect to VM as no running SSH server has been detected.
                    
                    Hyper-V can't run commands on non Windows guest systems to start an SSH server automatically, so you have to do it by yourself."""));
        }

        // Try connecting via PowerShell session
        var ps = PsSessionStore.builder()
                .gateway(install.getStore().getHost())
                .connectionMethod(PsSessionStore.VmId.builder().vmId(vmId).build())
                .identity(getIdentity())
                .build();
        // The session runs on the Hyper-V host gateway and targets the guest by VM id with this
        // store's identity, so no network path to the guest is needed.
        return ps.standaloneControl();
    }

    @Override
    protected VmSshStore<?> withUseGatewayOption(Boolean dontUseGateway) {
        // The store is immutable, so this returns a rebuilt copy with only the gateway flag
        // changed.
        return toBuilder().dontUseGateway(dontUseGateway).build();
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHypervisorHost() {
        // A null install yields a null host here, while most other methods dereference install
        // directly.
        if (install != null) {
            return install.getStore().getHost();
        }
        return null;
    }

    @Override
    public FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl processControl) {
        // With a no-secret password strategy the predicate returns false for every command, so
        // guest exec through credentials is never attempted.
        var identity = getIdentity().unwrap().getPassword();
        if (identity instanceof SecretNoneStrategy) {
            return commandBuilder -> false;
        }

        return commandBuilder -> {
            // The password is queried each time the predicate runs, not when it is built; a null
            // secret makes that call return false.
            var pw = identity.query().query("Password for guest VM").getSecret();
            if (pw == null) {
                return false;
            }

            var pwString = pw.getSecretValue();
            // The script builds a PowerShell credential from the identity's username and password
            // and runs the built command inside the guest with Invoke-Command against this VM id;
            // the password is inserted as a PowerShell literal argument.
            var formatted =
                    """
                    $username = "%s"
                    $password = convertto-securestring -String %s -AsPlainText -Force
                    $cred = new-object -typename System.Management.Automation.PSCredential -argumentlist $username, $password
                    Invoke-Command -VmID "%s" -Credential $cred -ScriptBlock { %s }
                    """
                            .formatted(
                                    getIdentity().unwrap().getUsername(),
                                    ShellDialects.POWERSHELL.literalArgument(pwString),
                                    vmId,
                                    commandBuilder.buildFull(processControl));
            // Joining with semicolons turns the four script lines into one command line, for
            // example "a\nb" becomes "a;b".
            var oneLine = formatted.lines().collect(Collectors.joining(";"));
            var r = processControl.command(oneLine);
            // Marked sensitive because the command line carries the guest password.
            r.sensitive();
            // Success means stdout could be read; an empty result counts as failure.
            return r.readStdoutIfPossible().isPresent();
        };
    }

    @Override
    public Class<VmStoreState> getStateClass() {
        return VmStoreState.class;
    }

    @Override
    public ShellControl prepareHostShell(ShellControl parent) {
        // A parent that already runs PowerShell is reused as is; any other shell gets a PowerShell
        // sub shell, which the Hyper-V commands need.
        if (parent instanceof PowerShellControl pc && ShellDialects.isPowershell(pc.getHostDialect())) {
            return parent;
        }

        return parent.subShell(ShellDialects.POWERSHELL);
    }

    @Override
    public void prepareGuestShell(ShellControl parent) {
        parent.requireLicensedFeature(LicenseProvider.get().getFeature("hyperV"));
    }

    @Override
    @SneakyThrows
    public void updateGuestState(ShellControl parent) {
        // The command view is bound to the given parent shell and scoped to this VM id.
        var shell = ((HyperVStore) getInstall().getStore()).commandView(parent).vm(vmId);
        try (ShellControl pc = shell.getShellControl().start()) {
            shell.getCommandView().checkAccess();

            refreshVmState(shell);
            // refreshVmState always sets running, so it is non-null here; for a stopped VM the
            // reachability cache is cleared and the other state fields keep their last values.
            if (!getState().getRunning()) {
                setCache("reachableCheck", null);
                return;
            }

            var stateBuilder = getState().toBuilder();
            // When a custom IP is set and enabled the IP query is skipped and the stored ip field
            // is left unchanged.
            if (getCustomIp() == null || !getCustomIp().use()) {
                var ip = shell.queryIp();
                if (ip.isEmpty()) {
                    // State is saved as unreachable with no IP before throwing, so the entry shows
                    // the failure; the error is marked expected and points to the networking
                    // documentation.
                    setState(stateBuilder.ip(null).reachable(false).build());

                    var ex = new IllegalStateException(
                            "Unable to determine external IP address for VM " + name
                                    + ".\n\nIs the VM fully running, has the network adapter initialized, and is the Hyper-V integration service running on the guest?");
                    ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                            .expected()
                            .documentationLink(DocumentationLink.HYPERV_NETWORKING));
                    throw ex;
                }

                stateBuilder.ip(ip.get());
                // The IP is persisted right away so that the later probe through getEffectiveIp
                // can use it.
                setState(stateBuilder.build());
            }

            var osName = shell.queryOsName();
            stateBuilder.osName(osName);

            // Classification by substring, for example "Windows Server" gives WINDOWS and
            // "FreeBSD" gives BSD; any other non-null name counts as LINUX, and a null name leaves
            // the type null.
            OsType.Any osType = osName != null
                    ? (osName.contains("Windows")
                            ? OsType.WINDOWS
                            : osName.contains("BSD") ? OsType.BSD : OsType.LINUX)
                    : null;
            stateBuilder.osType(osType);

            // A cached true skips the network probe until the VM is seen stopped; otherwise the
            // probe uses the configured port, or 22 when none is set.
            var reachable = getCache("reachableCheck", Boolean.class, false)
                    || NetworkChecks.isReachable(pc, getEffectiveIp(), getPort() != null ? getPort() : 22);
            setCache("reachableCheck", reachable);
            stateBuilder.reachable(reachable);

            // Windows guests that fail the SSH probe get a second check through VmStateChecker,
            // whose result replaces the false value.
            if (!reachable && osType == OsType.WINDOWS) {
                stateBuilder.reachable(VmStateChecker.checkReachable(this, pc, osType));
            }

            setState(stateBuilder.build());
        }
    }

    /**
     * Reads the Hyper-V state string and treats only an exact "Running" as running; any other
     * value, including null, clears the reachability cache.
     */
    private void refreshVmState(HyperVCommands.HyperVCommandView shell) {
        var stateBuilder = getState().toBuilder();

        var state = shell.queryState();
        stateBuilder.stateString(state);
        var running = "Running".equals(state);
        stateBuilder.running(running);

        if (!running) {
            setCache("reachableCheck", null);
        }
        setState(stateBuilder.build());
    }

    @Override
    public FileSystem createFileSystem() throws Exception {
        // The file system type follows the last reachability result: a connection-based one when
        // SSH is reachable, otherwise a PowerShell one over the same standalone control.
        var standalone = standaloneControl();
        return Boolean.TRUE.equals(getState().getReachable())
                ? new ConnectionFileSystem(standalone)
                : new PowerShellFileSystem(standalone);
    }

    @Override
    public void start() throws Exception {
        ((HyperVStore) install.getStore()).checkLicense();

        // The license check comes first; the command view then runs on the host's session, started
        // if needed, and the state refresh afterwards makes the running flag reflect the action.
        var shell = ((HyperVStore) install.getStore())
                .commandView(((ShellStore) install.getStore().getHost().getStore()).getOrStartSession())
                .vm(vmId);
        shell.start();
        refreshVmState(shell);
    }

    @Override
    public void stop() throws Exception {
        ((HyperVStore) install.getStore()).checkLicense();

        // Same sequence as start: license, host session, stop command, then a state refresh.
        var shell = ((HyperVStore) install.getStore())
                .commandView(((ShellStore) install.getStore().getHost().getStore()).getOrStartSession())
                .vm(vmId);
        shell.stop();
        refreshVmState(shell);
    }

    @Override
    public void pause() throws Exception {
        ((HyperVStore) install.getStore()).checkLicense();

        // Same sequence as start, ending with a state refresh that records the paused state
        // string.
        var shell = ((HyperVStore) install.getStore())
                .commandView(((ShellStore) install.getStore().getHost().getStore()).getOrStartSession())
                .vm(vmId);
        shell.pause();
        refreshVmState(shell);
    }

    @Override
    public OptionalInt getFixedId() {
        // Derived from the vmId hash, so refreshed listings of the same VM map to the same child;
        // vmId must be non-null here.
        return OptionalInt.of(vmId.hashCode());
    }

    @Override
    public FixedChildStore merge(FixedChildStore newer) {
        // Keeps all fields of this store and takes the identity from the newer one only when this
        // one has none; newer must be a HyperVVmStore or the cast fails.
        var n = (HyperVVmStore) newer;
        return toBuilder()
                .identity(identity != null ? identity : n.identity)
                .build();
    }
}
