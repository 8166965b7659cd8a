/*
 * Represents one Hyper-V virtual machine under a host install, reaching the guest over SSH when it
 * can and otherwise, for Windows guests, through a PowerShell session into the VM by id.
 * updateGuestState drives the state: it opens a Hyper-V command session on the parent shell,
 * records the running state, reads the external IP and OS name, and probes SSH reachability. That
 * reachability flag then selects the guest shell, the file system, and SSH and desktop support.
 * start, stop and pause check the host license, run the Hyper-V action on the host session and
 * refresh the running state. A cached "reachableCheck" flag is shared between these methods and
 * cleared whenever the VM is seen as not running.
 */
package io.miraria.ext.proc.hyperv;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.fs.FileSystem;
import io.miraria.app.fs.ShellFileSystem;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.FixedChildStore;
import io.miraria.app.store.NameableStore;
import io.miraria.app.store.ShellStore;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.FailableFunction;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.OsType;
import io.miraria.app.util.ValidationException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;
import io.miraria.ext.proc.network.PortReachability;
import io.miraria.ext.proc.powershell.PowerShellFileSystem;
import io.miraria.ext.proc.powershell.PowershellSessionStore;
import io.miraria.ext.proc.PowerShellControl;
import io.miraria.ext.proc.vm.VmReachability;
import io.miraria.ext.proc.vm.VmSshStore;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.Objects;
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
     * Host entry that supplies the host shell, the license check and the show-non-running
     * preference; checkComplete requires it to be set.
     */
    private final DataStoreEntryRef<HyperVHostStore> install;

    private final String name;

    /**
     * Hyper-V VM identifier used by every command session and by the PowerShell session
     * connection, and hashed for the fixed child id.
     */
    private final String vmId;

    @Override
    public DataStoreEntryRef<ShellStore> getHypervisorHost() {
        // Returns null when the VM has no install, so callers must handle a missing host.
        return install != null ? install.getStore().getHost() : null;
    }

    @Override
    public boolean supportsSsh() {
        // SSH is offered only after updateGuestState has recorded reachable TRUE; null and FALSE
        // both disable it, and desktop access follows the same rule.
        return Boolean.TRUE.equals(getState().getReachable());
    }

    @Override
    public boolean supportsDesktopAccess() {
        return Boolean.TRUE.equals(getState().getReachable());
    }

    @Override
    protected VmSshStore<?> withUseGatewayOption(Boolean dontUseGateway) {
        // Copies every field and replaces only dontUseGateway.
        return ((HyperVVmStoreBuilder<?, ?>) toBuilder()).dontUseGateway(dontUseGateway).build();
    }

    @Override
    public Class<VmStoreState> getStateClass() {
        return VmStoreState.class;
    }

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        // The superclass checks run first; then vmId and install must be set, install must point
        // to a HyperVHostStore, and that host's own completeness is checked last.
        super.checkComplete();
        Validators.nonNull(vmId);
        Validators.nonNull(install);
        Validators.isType(install, HyperVHostStore.class);
        install.checkComplete();
    }

    @Override
    @SneakyThrows
    public ShellControl createGuestShell() throws ProcessOutputException {
        if (Boolean.TRUE.equals(getState().getReachable())) {
            return super.createGuestShell();
        }

        var os = getState().getOsType();
        // Without SSH only Windows guests can be reached; any other OS type, including null when
        // no OS name was read, raises an expected error.
        if (os != OsType.WINDOWS) {
            throw ErrorEventFactory.expected(new IllegalStateException(
                    """
                    Unable to connect to VM as no running SSH server has been detected.
                    
                    Hyper-V can't run commands on non Windows guest systems to start an SSH server automatically, so you have to do it by yourself."""));
        }

        // Builds a PowerShell session store that uses the host shell as its gateway and targets
        // the VM by vmId with the configured identity; that store's standalone control becomes the
        // guest shell.
        var pws = PowershellSessionStore.builder()
                .gateway(install.getStore().getHost())
                .connectionMethod(PowershellSessionStore.PowershellConnectionMethod.builder()
                        .vmId(vmId)
                        .build())
                .identity(getIdentity())
                .build();
        var shell = pws.standaloneControl();
        return shell;
    }

    @Override
    public ShellControl prepareHostShell(ShellControl parent) {
        // A parent that already runs a PowerShell dialect is reused; any other shell gets a
        // PowerShell sub-shell, so the Hyper-V commands run in PowerShell.
        if (parent instanceof PowerShellControl
                && ShellDialects.isPowershell(((PowerShellControl) parent).getDialect())) {
            return parent;
        }

        return parent.subShell(ShellDialects.POWERSHELL);
    }

    @Override
    public void prepareGuestShell(ShellControl shellControl) {
        // Every guest shell requires the licensed "hyperV" feature.
        shellControl.requireLicensedFeature(LicenseProvider.get().getFeature("hyperV"));
    }

    @Override
    @SneakyThrows
    public void updateGuestState(ShellControl parent) {
        try (var session = new HyperVCommand(parent).withVmId(vmId).open()) {
            session.begin().run();

            refreshVmState(session);
            // refreshVmState has just set running to true or false, so it is non-null here; a
            // stopped VM returns early and keeps its earlier IP and OS fields.
            if (!getState().getRunning()) {
                setCache("reachableCheck", null);
                return;
            }

            // The builder is taken after refreshVmState, so it already carries the new stateString
            // and running flag.
            var b = getState().toBuilder();
            // The IP is read from the VM only when no custom IP is configured or the custom IP is
            // switched off.
            if (getCustomIp() == null || !getCustomIp().use()) {
                var ip = session.readExternalIp();
                if (ip.isPresent()) {
                    b.ip(ip.get());
                    setState(b.build());
                } else {
                    // With no IP, the state is saved with ip cleared and reachable false before
                    // throwing, so the entry shows as unreachable; the exception is marked
                    // expected and linked to the networking help page.
                    setState(b.ip(null).reachable(false).build());
                    var ex = new IllegalStateException(
                            "Unable to determine external IP address for VM " + name
                                    + ".\n\nIs the VM fully running, has the network adapter initialized, and is the Hyper-V integration service running on the guest?");
                    ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                            .expected()
                            .documentationLink(DocumentationLink.HYPERV_NETWORKING));
                    throw ex;
                }
            }

            // The OS name is classified by substring, checking "Windows" first and then "BSD",
            // with anything else treated as Linux; for example "Windows Server Datacenter" becomes
            // WINDOWS. A null name leaves osType null and osName unchanged.
            var osName = session.readOsName();
            OsType.Any hostOs = null;
            if (osName != null) {
                if (osName.contains("Windows")) {
                    hostOs = OsType.WINDOWS;
                    b.osName(osName);
                } else if (osName.contains("BSD")) {
                    hostOs = OsType.BSD;
                    b.osName(osName);
                } else {
                    hostOs = OsType.LINUX;
                    b.osName(osName);
                }
            }
            b.osType(hostOs);

            // A successful reachability check is remembered until the VM stops
            var reachable = getCache("reachableCheck", Boolean.class, false)
                    || PortReachability.isSshReachable(parent, getEffectiveIp(), getPort() != null ? getPort() : 22);
            // The probe uses port 22 when none is set, and its result is cached, so once it is
            // true later refreshes skip the network check.
            setCache("reachableCheck", reachable);
            b.reachable(reachable);
            // A Windows guest without SSH gets a second check through VmReachability, whose result
            // replaces reachable in the state but not in the cache.
            if (!reachable && hostOs == OsType.WINDOWS) {
                b.reachable(VmReachability.checkReachable(this, parent, hostOs));
            }
            setState(b.build());
        }
    }

    /**
     * Sets running only when the state string equals "Running" exactly; "Off", "Saved" or a null
     * string count as stopped and clear the reachability cache. It is called by updateGuestState
     * and after each start, stop and pause.
     */
    private void refreshVmState(HyperVCommand.HyperVVmSession session) {
        var b = getState().toBuilder();
        var state = session.readState();
        b.stateString(state);
        var running = Objects.equals(state, "Running");
        b.running(running);
        if (!running) {
            setCache("reachableCheck", null);
        }
        var newState = b.build();
        setState(newState);
    }

    @Override
    public FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl shellControl) {
        // No identity, no password strategy or a none strategy gives a predicate that always
        // returns false without running anything.
        var strategy = getIdentity() != null ? getIdentity().unwrap().getPassword() : null;
        if (strategy == null || strategy instanceof SecretNoneStrategy) {
            return commandBuilder -> false;
        }

        return commandBuilder -> {
            // The password is queried each time the predicate runs; a null secret returns false.
            var secret = strategy.query().query("Password for guest VM", false).getSecret();
            if (secret == null) {
                return false;
            }

            var pass = secret.getSecretValue();
            // The script builds a PSCredential from the identity's username and the quoted
            // password, then runs the built command inside the VM by id. Its lines are joined with
            // ";" into one command, which is marked sensitive because it carries the password.
            var command = shellControl.command(
                            """
                            $username = "%s"
                            $password = convertto-securestring -String %s -AsPlainText -Force
                            $cred = new-object -typename System.Management.Automation.PSCredential -argumentlist $username, $password
                            Invoke-Command -VmID "%s" -Credential $cred -ScriptBlock { %s }
                            """
                                    .formatted(
                                            getIdentity().unwrap().getUsername(),
                                            ShellDialects.POWERSHELL.literalArgument(pass),
                                            vmId,
                                            commandBuilder.buildFull(shellControl))
                                    .lines()
                                    .collect(Collectors.joining(";")))
                    .sensitive();
            // The predicate is true exactly when readStdoutIfPossible returns a present value.
            var out = command.readStdoutIfPossible();
            return out.isPresent();
        };
    }

    @Override
    public FileSystem createFileSystem() throws Exception {
        var sc = standaloneControl();
        // The plain shell file system is used when reachable is TRUE; otherwise the PowerShell
        // file system runs on the same control.
        return Boolean.TRUE.equals(getState().getReachable()) ? new ShellFileSystem(sc) : new PowerShellFileSystem(sc);
    }

    @Override
    public OptionalInt getFixedId() {
        // The fixed id is the hash of vmId, so it needs a non-null vmId and stays the same for the
        // same VM across refreshes.
        return OptionalInt.of(vmId.hashCode());
    }

    @Override
    public FixedChildStore merge(FixedChildStore newer) {
        var other = (HyperVVmStore) newer;
        // The merge keeps this store's fields and takes the newer store's identity only when this
        // one has none.
        return ((HyperVVmStoreBuilder<?, ?>) toBuilder()).identity(identity != null ? identity : other.getIdentity()).build();
    }

    @Override
    public void start() throws Exception {
        // The license is checked before a Hyper-V shell is built on the host session; the command
        // session closes after the running state is refreshed.
        install.getStore().checkLicense();
        var vmControl = HyperVCommand.hyperVShell(install.getStore().getHost().getStore().getOrStartSession());
        try (var session = new HyperVCommand(vmControl).withVmId(vmId)) {
            session.start();
            refreshVmState(session);
        }
    }

    @Override
    public void stop() throws Exception {
        install.getStore().checkLicense();
        // Any open guest session is ended first, before the VM is stopped.
        stopSessionIfNeeded();

        var vmControl = HyperVCommand.hyperVShell(install.getStore().getHost().getStore().getOrStartSession());
        try (var session = new HyperVCommand(vmControl).withVmId(vmId)) {
            session.stop();
            refreshVmState(session);
        }
    }

    @Override
    public void pause() throws Exception {
        // Follows the same steps as start, with the pause action and no guest session stop.
        install.getStore().checkLicense();

        var vmControl = HyperVCommand.hyperVShell(install.getStore().getHost().getStore().getOrStartSession());
        try (var session = new HyperVCommand(vmControl).withVmId(vmId)) {
            session.pause();
            refreshVmState(session);
        }
    }
}
