/*
 * Describes one Hyper-V installation reached through a host shell store, serialized by Jackson
 * under the type name "hyperVInstall" and built immutably through its builder. checkComplete
 * validates the host reference, and the license methods gate use on the "hyperV" feature.
 * listChildren opens a PowerShell control from the host's session, confirms the Hyper-V tools and
 * administrator rights, then turns every reported VM into a new child entry carrying its own
 * persisted run state. State adds a version string and a showNonRunning flag to the base store
 * state.
 */
package io.miraria.ext.proc.hyperv;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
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
public final class HyperVInstallStore
        implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<HyperVInstallStore.State> {

    DataStoreEntryRef<ShellStore> host;

    @Override
    public void checkComplete() throws Throwable {
        // The order matters: the null check runs before the type check, so host.checkComplete
        // below is never reached on a null reference.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
    }

    public HyperVCommandView commandView(ShellControl shellControl) {
        // Unlike listChildren, this only converts the caller's control and does not call start()
        // on it.
        return new HyperVCommandView(HyperVCommandView.toPowershell(shellControl));
    }

    public void checkLicense() {
        LicenseProvider.get().getFeature("hyperV").throwIfUnsupported();
    }

    public boolean hasLicense() {
        return LicenseProvider.get().getFeature("hyperV").isSupported();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var children = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        // Try-with-resources closes the PowerShell control after listing, also when a check or
        // listing step throws.
        try (var pc = HyperVCommandView.toPowershell(
                        getHost().getStore().getOrStartSession())
                .start()) {
            HyperVCommandView v = new HyperVCommandView(pc);
            // Both checks run before state is touched or any VM is listed, so a host without the
            // tools or without elevation yields no children.
            CommandSupport.isSupported(v::isAvailable, "Hyper-V tools for PowerShell", host.get());
            v.checkAdministrator();
            // Writes back a copy of the current state built with no changed fields.
            setState(getState().toBuilder().build());
            var list = v.listVms();
            list.forEach(vm -> {
                // Each child refers back to this install through its own entry reference, and its
                // port is fixed at 22.
                var vmStore = HyperVVmStore.builder()
                        .install(getSelfEntry().ref())
                        .vmId(vm.getId())
                        .name(vm.getName())
                        .port(22)
                        .build();
                var vmState = VmStoreState.builder()
                        .stateString(vm.getState())
                        .running("Running".equals(vm.getState()))
                        .build();
                var vmEntry = DataStoreEntry.createNew(vmStore);
                // The VM state is attached to the fresh entry before its reference is collected;
                // an empty VM list returns an empty list.
                vmEntry.setStorePersistentState(vmState);
                children.add(vmEntry.ref());
            });
        }
        return children;
    }

    @Value
    @EqualsAndHashCode(callSuper = true)
    @Jacksonized
    @SuperBuilder(toBuilder = true)
    public static class State extends DataStoreState {

        String version;
        boolean showNonRunning;
    }
}
