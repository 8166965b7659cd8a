/*
 * Models a VMware virtual machine that is stored as JSON under the type name "vmwareMachine" and
 * keyed by its definition file. Every host command runs through the shell session of the
 * installation's host store. Start, stop and pause each follow the same steps: get or open that
 * session, refresh the state from the vmrun tools state, run one vmrun command on the definition
 * file, then refresh again. updateGuestState builds on the same refresh and then adds guest OS
 * info, the IP address and reachability. A cached "reachableCheck" flag is shared by these methods
 * and is cleared whenever the VM is found not to be running.
 */
package io.miraria.ext.proc.vmware;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.OptionalEncryptedValue;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.core.FailableFunction;
import io.miraria.core.FilePath;
import io.miraria.app.util.ThreadHelper;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;
import io.miraria.ext.proc.network.PortReachability;
import io.miraria.ext.proc.util.GuestExecPredicates;
import io.miraria.ext.proc.vm.VmReachability;
import io.miraria.ext.proc.vm.VmSshStore;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.Objects;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("vmwareMachine")
@SuperBuilder(toBuilder = true)
@Jacksonized
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class VmwareVmStore extends VmSshStore<VmwareVmStore.State>
        implements FixedChildStore,
        InternalCacheDataStore,
        NameableStore,
        SelfReferentialStore,
        ShellStore,
        StatefulDataStore<VmwareVmStore.State>,
        PauseableStore,
        StartableStore,
        StoppableStore {

    /**
     * Installation whose host supplies the shell session; checkComplete requires it to be a
     * VmwareInstallationStore.
     */
    DataStoreEntryRef<VmwareInstallationStore> install;
    /**
     * Passed to every vmrun call, and its hash is the fixed child id.
     */
    FilePath definitionFile;
    OptionalEncryptedValue<SecretRetrievalStrategy> encryptionPassword;
    boolean useGui;
    String name;

    @Override
    protected VmSshStore<?> withUseGatewayOption(Boolean b) {
        // Fields are immutable, so the gateway option is applied to a copy built from this store.
        return toBuilder().dontUseGateway(b).build();
    }

    @Override
    public void start() throws Exception {
        var sc = install.getStore().getHost().getStore().getOrStartSession();
        // Refreshing before and after the command keeps the stored running flag and state string
        // in step with what vmrun changed.
        refreshVmState(sc);
        // A GUI is only requested on a local session, so a remote host always gets "nogui" even
        // when useGui is set.
        var gui = isUseGui() && sc.isLocal();
        sc.command(VmwareCommands.buildVmrunCommand(this, false, true)
                        .add("start")
                        .addFile(definitionFile)
                        .add(gui ? "gui" : "nogui"))
                .sensitive()
                .execute();
        // Gives the VM a second to change state before the second refresh reads it, which might
        // otherwise still see the old state.
        ThreadHelper.sleep(1000);
        refreshVmState(sc);
    }

    @Override
    public void stop() throws Exception {
        stopSessionIfNeeded();
        var sc = install.getStore().getHost().getStore().getOrStartSession();
        refreshVmState(sc);
        sc.command(VmwareCommands.buildVmrunCommand(this, false, true)
                        .add("stop")
                        .addFile(definitionFile)
                        .add("soft"))
                .sensitive()
                .execute();
        refreshVmState(sc);
    }

    @Override
    public void pause() throws Exception {
        var sc = install.getStore().getHost().getStore().getOrStartSession();
        refreshVmState(sc);
        // Pause maps to a soft vmrun suspend, not to a pause command.
        sc.command(VmwareCommands.buildVmrunCommand(this, false, true)
                        .add("suspend")
                        .addFile(definitionFile)
                        .add("soft"))
                .sensitive()
                .execute();
        refreshVmState(sc);
    }

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        // Checks run in order: the base fields, then the install reference and its type, then the
        // installation itself, then this store's own required fields.
        super.checkComplete();
        Validators.nonNull(install);
        Validators.isType(install, VmwareInstallationStore.class);
        install.checkComplete();
        Validators.nonNull(definitionFile);
        Validators.nonNull(encryptionPassword);
    }

    @Override
    public OptionalInt getFixedId() {
        // Objects.hash of one value is 31 plus its hashCode, so a null definition file gives the
        // id 31.
        return OptionalInt.of(Objects.hash(definitionFile));
    }

    @Override
    public FixedChildStore merge(FixedChildStore newer) {
        // Everything is kept from this store except the identity, which falls back to the newer
        // store's identity when this one has none; a newer store of another type makes the cast
        // fail.
        var n = (VmwareVmStore) newer;
        return toBuilder()
                .identity(identity != null ? identity : n.getIdentity())
                .build();
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHypervisorHost() {
        return install != null ? install.getStore().getHost() : null;
    }

    @Override
    public FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl sc) {
        // Runs the given command inside the guest through vmrun runProgramInGuest and returns
        // whether it succeeded. vmrun's "Incorrect password" error is reworded to point at the VM
        // encryption password.
        return cb -> {
            var inner = VmwareCommands.buildVmrunCommand(this, true, true)
                    .add("runProgramInGuest")
                    .addFile(definitionFile)
                    .add(cb);
            return inner.build(sc)
                    .withErrorFormatter(s -> s.replace("Incorrect password", "Incorrect or missing encryption password for VM"))
                    .sensitive()
                    .executeAndCheck();
        };
    }

    @Override
    public Class<State> getStateClass() {
        return State.class;
    }

    @Override
    public void updateGuestState(ShellControl sc) throws ProcessOutputException {
        // A stopped VM clears the reachability cache and returns early, leaving guest OS info and
        // IP as they were.
        refreshVmState(sc);
        if (!getState().getRunning()) {
            setCache("reachableCheck", null);
            return;
        }

        var s = VmwareCommands.applyGuestOsInfo(sc, this, getState());
        // Saving here means the guest OS info is kept even if the IP lookup that follows throws.
        setState(s);
        var b = s.toBuilder();

        // With a custom IP in use, no IP is looked up from the guest.
        if (getCustomIp() == null || !getCustomIp().use()) {
            var ip = VmwareCommands.getGuestIpAddress(sc, this);
            b.ip(ip);
            setState(b.build());
        }

        // Once reachability has been cached as true, the SSH port probe is skipped; with no port
        // set it probes 22.
        var reachableCheck = getCache("reachableCheck", Boolean.class, false)
                || PortReachability.isSshReachable(sc, getEffectiveIp(), getPort() != null ? getPort() : 22);
        setCache("reachableCheck", reachableCheck);

        b.reachable(reachableCheck);
        if (!reachableCheck) {
            // Fall back to checking reachability through command execution in the guest
            b.reachable(VmReachability.checkReachable(this, sc, GuestExecPredicates.wrap(guestExecPredicate(sc))));
        }

        setState(b.build());
    }

    @Override
    public void throwIfNotRunning() {
        if (!getState().getRunning()) {
            throw ErrorEventFactory.expected(new IllegalStateException("Virtual machine is not running or does not have vm tools installed"));
        }
    }

    /**
     * A null tools state is recorded as "stopped", and only the exact string "running" counts as
     * running.
     */
    private void refreshVmState(ShellControl sc) throws ProcessOutputException {
        var state = getState();
        var b = state.toBuilder();

        var toolsState = VmwareCommands.getToolsState(sc, this);
        b.stateString(toolsState != null ? toolsState : "stopped");

        var running = "running".equals(toolsState);
        b.running(running);
        if (!running) {
            setCache("reachableCheck", null);
        }

        setState(b.build());
    }

    @Value
    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @EqualsAndHashCode(callSuper = true)
    public static class State extends VmStoreState {

        /**
         * Only the display name is added here; all other fields are merged by the parent state's
         * mergeBuilder.
         */
        String displayName;

        @Override
        public DataStoreState mergeCopy(DataStoreState newer) {
            var n = (State) newer;
            var merge = toBuilder();
            mergeBuilder(n, merge);
            // The newer display name wins unless it is null, in which case the current one is
            // kept.
            return merge.displayName(n.getDisplayName() != null ? n.getDisplayName() : displayName).build();
        }
    }
}
