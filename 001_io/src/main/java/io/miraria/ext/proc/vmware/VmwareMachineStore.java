/*
 * Describes one VMware virtual machine belonging to an installation entry, with its runtime state
 * kept in VmwareMachineState. Start, stop and pause each check the installation's license, run a
 * vmrun command through the installation host's shell session, then re-query the guest tools
 * state. updateGuestState refreshes the running flag, pulls guest info and the guest IP, and
 * decides reachability first by a network probe cached under "reachableCheck" and then by running
 * a program inside the guest. Login and disk encryption secrets are resolved lazily through
 * SecretManager suppliers, and field changes produce new instances via toBuilder.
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
import io.miraria.ext.proc.network.NetworkChecks;
import io.miraria.ext.proc.util.ExecPredicates;
import io.miraria.ext.proc.vm.VmSshStore;
import io.miraria.ext.proc.vm.VmStateChecker;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.Objects;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@JsonTypeName("vmwareMachine")
@Jacksonized
@SuperBuilder(toBuilder = true)
@EqualsAndHashCode(callSuper = true)
public final class VmwareMachineStore extends VmSshStore<VmwareMachineStore.VmwareMachineState>
        implements FixedChildStore,
                InternalCacheDataStore,
                NameableStore,
                SelfReferentialStore,
                ShellStore,
                StatefulDataStore<VmwareMachineStore.VmwareMachineState>,
                PauseableStore,
                StartableStore,
                StoppableStore {

    /**
     * The installation whose host session runs every vmrun command here and whose license is
     * checked before each lifecycle action.
     */
    private final DataStoreEntryRef<VmwareInstallationStore> install;
    /**
     * Path passed to each vmrun call; it also determines the fixed child id.
     */
    private final FilePath definitionFile;
    private final EncryptedValue<SecretRetrievalStrategy> encryptionPassword;
    private final boolean useGui;
    private final String name;

    @Override
    protected VmSshStore<?> withUseGatewayOption(Boolean dontUseGateway) {
        return toBuilder().dontUseGateway(dontUseGateway).build();
    }

    @Override
    public void start() throws Exception {
        install.getStore().checkLicense();
        var sc = install.getStore().getHost().getStore().getOrStartSession();
        // Produces a command such as vmrun start <definition file> gui, or nogui when useGui is
        // false.
        var cmd = VmwareUtils.createVmrunCommand(this, false)
                .add("start")
                .addFile(getDefinitionFile())
                .add(isUseGui() ? "gui" : "nogui");
        sc.command(cmd).execute();
        // Re-querying after the command keeps the stored running flag in step with the new machine
        // state.
        refreshVmState(sc);
    }

    @Override
    public void stop() throws Exception {
        install.getStore().checkLicense();
        var sc = install.getStore().getHost().getStore().getOrStartSession();
        // Uses the hard stop mode.
        var cmd = VmwareUtils.createVmrunCommand(this, false).add("stop").addFile(getDefinitionFile()).add("hard");
        sc.command(cmd).execute();
        refreshVmState(sc);
    }

    @Override
    public void pause() throws Exception {
        install.getStore().checkLicense();
        var sc = install.getStore().getHost().getStore().getOrStartSession();
        // Suspends with the soft mode.
        var cmd = VmwareUtils.createVmrunCommand(this, false).add("suspend").addFile(getDefinitionFile()).add("soft");
        sc.command(cmd).execute();
        refreshVmState(sc);
    }

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        super.checkComplete();

        Validators.nonNull(install);
        // Rejects a reference that does not point at a VmwareInstallationStore.
        Validators.isType(install, VmwareInstallationStore.class);
        install.checkComplete();

        Validators.nonNull(definitionFile);
        Validators.nonNull(encryptionPassword);
    }

    public FailableSupplier<SecretValue> getPasswordSupplier() {
        return () -> {
            var key = getState().getDisplayName() + "'s password";
            // Slot 0 of this entry's uuid holds the login password; when nothing is retrieved an
            // empty secret is returned instead of null.
            var retrieved = SecretManager.retrieve(getIdentity().unwrap().getPassword(), key, getSelfEntry().getUuid(), 0, true);
            if (retrieved != null) {
                return retrieved;
            }

            return InPlaceSecretValue.of("");
        };
    }

    public FailableSupplier<SecretValue> getEncryptionPasswordSupplier() {
        return () -> {
            var key = getState().getDisplayName() + "'s encryption password";
            var retrieved = SecretManager.retrieve(
                    getEncryptionPassword().getValue(), key, getSelfEntry().getUuid(), 1, true);
            if (retrieved != null) {
                return retrieved;
            }

            return InPlaceSecretValue.of("");
        };
    }

    @Override
    public OptionalInt getFixedId() {
        // The id depends only on the definition file, so a machine found again with the same file
        // maps to the same child entry.
        return OptionalInt.of(Objects.hash(definitionFile));
    }

    @Override
    public FixedChildStore merge(FixedChildStore newStore) {
        var other = (VmwareMachineStore) newStore;
        // Keeps every value of this store and takes the identity from the new store only when this
        // one has none.
        return toBuilder()
                .identity(identity != null ? identity : other.identity)
                .build();
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHypervisorHost() {
        // Null when no installation is referenced.
        return install != null ? install.getStore().getHost() : null;
    }

    @Override
    public FailableFunction<CommandBuilder, Boolean, Exception> guestExecPredicate(ShellControl sc) {
        // Runs the given command inside the guest via vmrun runProgramInGuest and reports whether
        // it succeeded.
        return cc -> {
            CommandBuilder cmd = VmwareUtils.createVmrunCommand(this, true)
                    .add("runProgramInGuest")
                    .addFile(getDefinitionFile())
                    .add(cc);
            return cmd.build(sc).executeAndCheck();
        };
    }

    @Override
    public Class<VmwareMachineState> getStateClass() {
        return VmwareMachineState.class;
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Value
    @Getter
    @EqualsAndHashCode(callSuper = true)
    public static class VmwareMachineState extends VmStoreState {
        String displayName;

        @Override
        public DataStoreState mergeCopy(DataStoreState newState) {
            var other = (VmwareMachineState) newState;
            var builder = toBuilder();
            // Common VM fields are merged by mergeBuilder; displayName takes the newer value
            // unless it is null, so old "vm1" with new null stays "vm1".
            mergeBuilder(other, builder);
            return builder.displayName(other.displayName != null ? other.displayName : displayName).build();
        }

        @Override
        public String toString() {
            return "VmwareVmStore.State(displayName=" + getDisplayName() + ")";
        }
    }

    @Override
    public void prepareGuestShell(ShellControl sc) {
        // Every guest shell needs the licensed vmware feature before use.
        sc.requireLicensedFeature(LicenseProvider.get().getFeature("vmware"));
    }

    @Override
    public void updateGuestState(ShellControl sc) {
        refreshVmState(sc);
        // refreshVmState has just stored a definite true or false here.
        var running = getState().getRunning();
        if (!running) {
            // Clearing the cache makes the next run probe reachability again instead of trusting
            // an old result.
            setCache("reachableCheck", null);
            return;
        }

        var fullInfo = VmwareUtils.fillGuestInfo(sc, this, getState());
        setState(fullInfo);

        // Starts from the filled guest info so later setState calls keep it.
        var commonUpdate = fullInfo.toBuilder();
        // A custom IP takes precedence over the address reported by the guest
        if (getCustomIp() == null || !getCustomIp().use()) {
            var guestInfo = VmwareUtils.queryGuestIpAddress(sc, this);
            commonUpdate.ip(guestInfo);
            setState(commonUpdate.build());
        }

        // A cached true skips the network probe; otherwise the effective IP is probed on the
        // configured port, or 22 when none is set.
        var reachable = getCache("reachableCheck", Boolean.class, false)
                || NetworkChecks.isReachable(sc, getEffectiveIp(), getPort() != null ? getPort() : 22);
        setCache("reachableCheck", reachable);
        commonUpdate.reachable(reachable);

        if (!reachable) {
            // When the network probe fails, reachability falls back to whether a command can be
            // run inside the guest.
            var check = VmStateChecker.checkState(this, sc, ExecPredicates.toPredicate(guestExecPredicate(sc)));
            commonUpdate.reachable(check);
        }

        setState(commonUpdate.build());
    }

    @Override
    public void throwIfNotRunning() {
        if (!getState().getRunning()) {
            throw ErrorEventFactory.expected(
                    new IllegalStateException("Virtual machine is not running or does not have vm tools installed"));
        }
    }

    private void refreshVmState(ShellControl sc) {
        // A tools state of "running" sets running to true; any other value, null included, sets it
        // to false and clears the reachability cache.
        var state = getState().toBuilder();
        var ts = VmwareUtils.queryToolsState(sc, this);
        state.stateString(ts);
        var running = "running".equals(ts);
        state.running(running);
        if (!running) {
            setCache("reachableCheck", null);
        }
        setState(state.build());
    }

    @Override
    public String toString() {
        return "VmwareVmStore(super=" + super.toString() + ", install=" + getInstall() + ", definitionFile="
                + getDefinitionFile() + ", encryptionPassword=" + getEncryptionPassword() + ", useGui=" + isUseGui()
                + ", name=" + getName() + ")";
    }
}
