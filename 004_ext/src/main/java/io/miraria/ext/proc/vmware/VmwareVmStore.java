/*
 * Models one VMware virtual machine, identified by its definition file under a VMware
 * installation, and drives it with vmrun commands in a session on the installation's host. start,
 * stop and pause each check the license, run one command, then refresh the cached state from the
 * tools state. updateGuestState repeats that refresh and stops early for a VM that is not running.
 * Otherwise it merges guest info, resolves the IP and records whether the guest is reachable over
 * SSH or, failing that, by running a program in the guest.
 */
package io.miraria.ext.proc.vmware;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.EncryptedValue;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.Validators;
import io.miraria.core.FailableFunction;
import io.miraria.core.FailableSupplier;
import io.miraria.core.FilePath;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.SecretValue;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;
import io.miraria.ext.proc.ssh.SshConfigUtil;
import io.miraria.ext.proc.util.ExecPredicates;
import io.miraria.ext.proc.vm.VmGuestExec;
import io.miraria.ext.proc.vm.VmSshStore;
import io.miraria.ext.proc.vm.VmState;

import java.util.Objects;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("vmwareMachine")
@SuperBuilder(toBuilder = true)
@Jacksonized
@Value
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class VmwareVmStore extends VmSshStore<VmwareVmStore.State>
        implements FixedChildStore, InternalCacheDataStore, NameableStore, SelfReferentialStore, ShellStore,
                StatefulDataStore<VmwareVmStore.State>, StartableStore, StoppableStore, PauseableStore {

    /**
     * Its store supplies the host session for every vmrun command and the license check.
     */
    DataStoreEntryRef<VmwareInstall> install;

    /**
     * Passed to every vmrun call and the only input to getFixedId.
     */
    FilePath definitionFile;

    /**
     * checkComplete requires the wrapper, but the strategy it wraps is not checked.
     */
    EncryptedValue<SecretRetrievalStrategy> encryptionPassword;

    boolean useGui;

    String name;

    @Override
    public void start() throws Exception {
        install.getStore().checkLicense();
        var sc = install.getStore().getHost().getStore().getOrStartSession();
        sc.command(
                        VmwareCommands.buildVmrunCommand(this, false)
                                .add("start")
                                .addFile(getDefinitionFile())
                                .add(isUseGui() ? "gui" : "nogui"))
                .execute();
        // The refresh updates running and stateString to reflect the command's effect.
        refreshVmState(sc);
    }

    @Override
    public void stop() throws Exception {
        install.getStore().checkLicense();
        var sc = install.getStore().getHost().getStore().getOrStartSession();
        sc.command(VmwareCommands.buildVmrunCommand(this, false)
                        .add("stop")
                        .addFile(getDefinitionFile())
                        .add("hard"))
                .execute();
        refreshVmState(sc);
    }

    @Override
    public void pause() throws Exception {
        install.getStore().checkLicense();
        var sc = install.getStore().getHost().getStore().getOrStartSession();
        sc.command(VmwareCommands.buildVmrunCommand(this, false)
                        .add("suspend")
                        .addFile(getDefinitionFile())
                        .add("soft"))
                .execute();
        refreshVmState(sc);
    }

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        super.checkComplete();

        // install is checked for null before its type, then validated itself, so an incomplete
        // installation makes this VM incomplete.
        Validators.nonNull(install);
        Validators.isType(install, VmwareInstall.class);
        install.checkComplete();
        Validators.nonNull(definitionFile);
        Validators.nonNull(encryptionPassword);
    }

    @Value
    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @EqualsAndHashCode(callSuper = true)
    public static class State extends VmState {

        String displayName;

        @Override
        public DataStoreState mergeCopy(DataStoreState state) {
            // Fails with ClassCastException unless the state is a State. The candidate's displayName
            // replaces the existing one where it has one.
            var candidate = (State) state;
            var b = toBuilder();
            // The candidate's base VmState fields are merged into this state's builder before
            // displayName is resolved.
            mergeBuilder(candidate, b);
            State s = b.displayName(candidate.displayName != null ? candidate.displayName : displayName).build();
            return s;
        }
    }

    /**
     * The lookup runs only when the supplier is called, so the identity's strategy and display
     * name are read then; it passes 0 where the encryption supplier passes 1.
     */
    public FailableSupplier<SecretValue> getPasswordSupplier() {
        return () -> {
            var prompt = getState().getDisplayName() + "'s password";
            var r = SecretManager.retrieve(
                    getIdentity().unwrap().getPassword(), prompt, getSelfEntry().getUuid(), 0, true);
            if (r != null) {
                return r;
            }
            // A missing secret becomes an empty value rather than null.
            return InPlaceSecretValue.of("");
        };
    }

    public FailableSupplier<SecretValue> getEncryptionPasswordSupplier() {
        return () -> {
            var prompt = getState().getDisplayName() + "'s encryption password";
            var r = SecretManager.retrieve(
                    getEncryptionPassword().getValue(),
                    prompt,
                    getSelfEntry().getUuid(),
                    1,
                    true);
            if (r != null) {
                return r;
            }
            return InPlaceSecretValue.of("");
        };
    }

    @Override
    public OptionalInt getFixedId() {
        // Two VMs with the same definition file get the same id; a null file hashes to 31.
        return OptionalInt.of(Objects.hash(definitionFile));
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        // All fields come from this store except identity, which is taken from the other store
        // only when this one has none.
        var o = (VmwareVmStore) other;
        return toBuilder()
                .identity(identity != null ? identity : o.identity)
                .build();
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHypervisorHost() {
        // Without an installation no hypervisor host is known, so null is returned.
        return install != null ? install.getStore().getHost() : null;
    }

    @Override
    public FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl parent) {
        // The passed CommandBuilder follows the definition file as the guest program; the result
        // is whether that vmrun call succeeded.
        return elevate -> {
            var b = VmwareCommands.buildVmrunCommand(this, true);
            b.add("runProgramInGuest").addFile(getDefinitionFile()).add(elevate);
            return b.build(parent).executeAndCheck();
        };
    }

    @Override
    public Class<State> getStateClass() {
        return State.class;
    }

    @Override
    public void prepareGuestShell(ShellControl parent) {
        parent.requireLicensedFeature(LicenseProvider.get().getFeature("vmware"));
    }

    @Override
    public void updateGuestState(ShellControl parent) {
        // Runs first because the running check below reads the state it writes.
        refreshVmState(parent);
        if (!getState().getRunning()) {
            return;
        }

        var vmInfo = VmwareCommands.applyGuestInfo(parent, this, getState());
        setState(vmInfo);

        var b = vmInfo.toBuilder();
        // The guest address is queried only when no custom IP is in use, and is stored before
        // getEffectiveIp is read below.
        if (getCustomIp() == null || !getCustomIp().use()) {
            var ip = VmwareCommands.getGuestIpAddress(parent, this);
            b.ip(ip);
            setState(b.build());
        }
        var command = SshConfigUtil.canScanHost(
                parent,
                getEffectiveIp(),
                getPort() != null ? getPort() : 22);
        b.reachable(command);

        // Fall back to running a program in the guest if the SSH port can't be reached
        if (!command) {
            // The guest-exec result replaces the failed SSH result.
            var m = guestExecPredicate(parent);
            b.reachable(VmGuestExec.checkGuestExec(this, parent, ExecPredicates.wrap(m)));
        }

        setState(b.build());
    }

    @Override
    public void throwIfNotRunning() {
        // A null running flag counts as not running.
        if (!Boolean.TRUE.equals(getState().getRunning())) {
            throw ErrorEventFactory.expected(
                    new IllegalStateException("Virtual machine is not running or does not have vm tools installed"));
        }
    }

    private void refreshVmState(ShellControl sc) {
        var b =
                getState().toBuilder();
        var toolsState = VmwareCommands.queryToolsState(sc, this);
        // running is true only for the exact string "running"; stateString keeps the raw value.
        b.stateString(toolsState).running("running".equals(toolsState));
        setState(b.build());
    }
}
