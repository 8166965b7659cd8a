/*
 * Detects VMware installations through a host shell and records each one as an installation entry
 * under that host. create and scan each run the same detection over every VmwareProduct, so the
 * shell is queried again when the scan actually runs. The LinkedHashMap keeps products in enum
 * declaration order: Player, Workstation, Fusion.
 */
package io.miraria.ext.proc.vmware;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseProvider;

import java.util.LinkedHashMap;

public final class VmwareScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry parent, ShellControl shellControl) {
        var types = new LinkedHashMap<VmwareProduct, String>();
        for (var product : VmwareProduct.values()) {
            var installDir = product.findInstallationDir(shellControl);
            if (installDir.isPresent()) {
                types.put(product, installDir.get());
            }
        }
        // The second argument is true when no product was found on this host.
        return new ScanOpportunity("vmwareScan", types.isEmpty(), "vmware");
    }

    @Override
    public void scan(DataStoreEntry parent, ShellControl shellControl) {
        var types = new LinkedHashMap<VmwareProduct, String>();
        for (var product : VmwareProduct.values()) {
            var installDir = product.findInstallationDir(shellControl);
            if (installDir.isPresent()) {
                types.put(product, installDir.get());
            }
        }

        for (var e : types.entrySet()) {
            var store = VmwareInstallationStore.builder()
                    .host(parent.ref())
                    .dir(e.getValue())
                    .installationType(e.getKey())
                    .build();
            // Each entry is added under the parent with the product's name, for example VMware
            // Workstation. Its children are refreshed only when the vmware licence feature is
            // supported.
            var c = DataStorage.get()
                    .addStoreIfNotPresent(
                            parent, e.getKey().getName(), store);
            if (LicenseProvider.get().getFeature("vmware").isSupported()) {
                DataStorage.get().refreshChildren(c);
            }
        }
    }
}
