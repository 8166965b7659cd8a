/*
 * Persisted store for a VMware installation reached through a host shell connection, with the
 * installation's VMs as its child entries. listChildren opens the host session and switches to a
 * PowerShell subshell on Windows when the session is not already PowerShell. It then refreshes the
 * product name and version and lists the VMs through VmwareCommands. The nested state records the
 * product name, the version and whether non-running VMs are shown.
 */
package io.miraria.ext.proc.vmware;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.StubShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.app.util.Validators;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@JsonTypeName("vmwareInstallation")
@Value
@Getter
public class VmwareInstallationStore
        implements FixedHierarchyStore,
                SelfReferentialStore,
                StatefulDataStore<VmwareInstallationStore.VmwareInstallationState> {

    /**
     * dir is passed with the shell to the product type to locate vmrun. host is the only declared
     * dependency.
     */
    DataStoreEntryRef<ShellStore> host;
    String dir;
    VmwareProduct installationType;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(host);
    }

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    public FilePath getVmrun(ShellControl sc) {
        return getInstallationType().getVmrunPath(sc, dir);
    }

    /**
     * Validates the required fields and the host's type, then delegates to the host's own
     * completeness check.
     */
    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(installationType);
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.getStore().checkComplete();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var pc = host.getStore().getOrStartSession();
        // When no subshell is needed, the existing session is wrapped in a StubShellControl so
        // that both branches fit the same try-with-resources form.
        try (var shellSession = pc.getOsType() == OsType.WINDOWS && !ShellDialects.isPowershell(pc)
                ? pc.subShell(ShellDialects.POWERSHELL).start()
                : new StubShellControl(pc)) {
            // The state is refreshed before listing, so the installation name and version match
            // the current product.
            VmwareCommands.refreshInstallationState(shellSession, this);
            return VmwareCommands.listVirtualMachines(shellSession, getSelfEntry().ref());
        }
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Value
    @Getter
    @EqualsAndHashCode(callSuper = true)
    public static class VmwareInstallationState extends DataStoreState {
        String installationName;
        String installationVersion;
        boolean showNonRunning;

        /**
         * Keeps this instance's showNonRunning setting while taking the name and version from the
         * other state. other is cast without a check, so it must be a VmwareInstallationState.
         */
        @Override
        public DataStoreState mergeCopy(DataStoreState other) {
            var o = (VmwareInstallationState) other;
            return toBuilder().showNonRunning(showNonRunning)
                    .installationName(o.installationName)
                    .installationVersion(o.installationVersion)
                    .build();
        }
    }

    @Override
    public void enableShowAll() {
        setState(getState().toBuilder().showNonRunning(true).build());
    }
}
