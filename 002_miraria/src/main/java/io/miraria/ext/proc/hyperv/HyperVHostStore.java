/*
 * Stores a Hyper-V host as a reference to a shell store and builds one HyperVVmStore child for
 * each VM found there. listChildren opens a PowerShell control on the host's session, checks
 * tooling and access, then turns each listed VM into a new entry that carries its state.
 * InstallState keeps a version and a flag for showing non-running VMs, which enableShowAll turns
 * on.
 */
package io.miraria.ext.proc.hyperv;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandSupport;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.DataStoreState;
import io.miraria.app.store.FixedChildStore;
import io.miraria.app.store.FixedHierarchyStore;
import io.miraria.app.store.SelfReferentialStore;
import io.miraria.app.store.ShellStore;
import io.miraria.app.store.StatefulDataStore;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.Validators;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@Jacksonized
@SuperBuilder
@JsonTypeName("hyperVInstall")
public class HyperVHostStore
        implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<HyperVHostStore.InstallState> {

    DataStoreEntryRef<ShellStore> host;

    @Override
    public void enableShowAll() {
        setState(getState().toBuilder().showNonRunning(true).build());
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(host);
    }

    /**
     * Checks that the host reference is set and holds a ShellStore before asking the host to check
     * itself.
     */
    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
    }

    public void checkLicense() {
        LicenseProvider.get().getFeature("hyperV").throwIfUnsupported();
    }

    public boolean hasLicense() {
        return LicenseProvider.get().getFeature("hyperV").isSupported();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var list = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        var primary = host.getStore().getOrStartSession();
        // The PowerShell control is closed when the try ends, after all children are built; the
        // host session obtained above is not closed here.
        try (var sc = HyperVCommand.toPowerShell(primary).start()) {
            var hyperV = new HyperVCommand(sc);
            // Passes isSupported, a tool label and the host entry to CommandSupport. After that,
            // verifyVmAccess runs Get-VM itself and raises an expected error if it fails.
            CommandSupport.isSupported(hyperV::isSupported, "Hyper-V tools for PowerShell", host.get());
            hyperV.verifyVmAccess();

            setState(getState().toBuilder().build());

            var vms = hyperV.listVms();
            vms.forEach(vm -> {
                // Each child gets port 22 and points back to this store through its self entry.
                var store = HyperVVmStore.builder()
                        .install(getSelfEntry().ref())
                        .vmId(vm.getId())
                        .name(vm.getName())
                        .port(22)
                        .build();
                // running is true only for the exact text Running, so a state such as Off gives
                // false, while stateString keeps the raw text.
                var state = VmStoreState.builder()
                        .stateString(vm.getState())
                        .running("Running".equals(vm.getState()))
                        .build();
                var childEntry = DataStoreEntry.createNew(store);
                childEntry.setStorePersistentState(state);
                list.add(childEntry.ref());
            });
        }
        return list;
    }

    @Override
    public String toString() {
        return "HyperVInstallStore(host=" + host + ")";
    }

    @Value
    @EqualsAndHashCode(callSuper = true)
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    public static class InstallState extends DataStoreState {

        String version;
        boolean showNonRunning;

        /**
         * Expects other to be an InstallState, or the cast throws. It keeps this showNonRunning
         * and takes version from other; for example, (a, true) merged with (b, false) gives (b,
         * true).
         */
        @Override
        public DataStoreState mergeCopy(DataStoreState other) {
            var o = (InstallState) other;
            return this.toBuilder().showNonRunning(showNonRunning).version(o.version).build();
        }

        @Override
        public String toString() {
            return "HyperVInstallStore.State(version=" + version + ", showNonRunning=" + showNonRunning + ")";
        }
    }

}
