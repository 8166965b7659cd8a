/*
 * Describes a VMware installation on a host shell. The host reference, installation directory and
 * product type are persisted through Jackson, while the detected name, version and the
 * show-non-running flag live in the nested State. listChildren opens a session on the host and
 * refreshes that state through VmwareUtils. It then lists the virtual machines as children whose
 * install points back at this store's own entry. getVmrun resolves the vmrun executable through
 * the product type for whichever shell it is given.
 */
package io.miraria.ext.proc.vmware;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.StubShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.Validators;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@Jacksonized
@SuperBuilder
@JsonTypeName("vmwareInstallation")
public class VmwareInstallationStore
        implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<VmwareInstallationStore.State> {

    /**
     * Shell store on which vmrun is run and the virtual machine folders are searched.
     */
    DataStoreEntryRef<ShellStore> host;
    /**
     * Installation directory, handed with the shell to the product type to locate vmrun.
     */
    String dir;
    VmwareProduct installationType;

    @Override
    public void checkLicense() {
        LicenseProvider.get().getFeature("vmware").throwIfUnsupported();
    }

    public FilePath getVmrun(ShellControl sc) {
        return getInstallationType().getVmrunPath(sc, dir);
    }

    @Override
    public void checkComplete() throws Throwable {
        // Checks run in order: product type, host present, host of shell type, then the host's own
        // completeness.
        Validators.nonNull(installationType);
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.getStore().checkComplete();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        ShellControl parent = host.<ShellStore>getStore().getOrStartSession();
        // A Windows host whose shell is not already PowerShell gets a PowerShell sub-shell, which
        // is closed after listing. Every other host reuses its session wrapped in
        // StubShellControl.
        if (parent.getOsType() == OsType.WINDOWS && !ShellDialects.isPowershell(parent)) {
            try (var sc = parent.subShell(ShellDialects.POWERSHELL).start()) {
                VmwareUtils.updateInstallationInfo(sc, this);
                // The children receive a reference to this installation's entry, which becomes
                // their install.
                return VmwareUtils.listVirtualMachines(sc, this.getSelfEntry().ref());
            }
        } else {
            try (var sc = new StubShellControl(parent)) {
                VmwareUtils.updateInstallationInfo(sc, this);
                return VmwareUtils.listVirtualMachines(sc, this.getSelfEntry().ref());
            }
        }
    }

    @Value
    @EqualsAndHashCode(callSuper = true)
    @Jacksonized
    @SuperBuilder(toBuilder = true)
    public static class State extends DataStoreState {

        /**
         * Name and version are filled by VmwareUtils.updateInstallationInfo; showNonRunning is
         * driven by the hub toggle.
         */
        String installationName;
        String installationVersion;
        boolean showNonRunning;
    }
}
