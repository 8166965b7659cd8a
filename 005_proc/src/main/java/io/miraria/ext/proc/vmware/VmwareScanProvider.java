/*
 * Detects installed VMware products on a host and turns each one found into an installation store
 * under the scanned entry. Both create and scan probe every VmwareProduct in declaration order
 * through findInstallationDirectory; create only reports whether anything turned up, while scan
 * builds and registers the stores.
 */
package io.miraria.ext.proc.vmware;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseProvider;

import java.util.LinkedHashMap;

public class VmwareScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry input, ShellControl sc) {
        // LinkedHashMap keeps enum declaration order, so results stay ordered PLAYER, WORKSTATION,
        // FUSION.
        var found = new LinkedHashMap<VmwareProduct, String>();
        for (VmwareProduct product : VmwareProduct.values()) {
            product.findInstallationDirectory(sc).ifPresent(s -> found.put(product, s));
        }
        // The second argument is true exactly when no product was detected on this host.
        return new ScanOpportunity("proc.vmwareScan", found.isEmpty(), "vmware");
    }

    @Override
    public void scan(DataStoreEntry input, ShellControl sc) {
        // Detection is repeated rather than reused from create, so the stores reflect the host's
        // state at scan time.
        var found = new LinkedHashMap<VmwareProduct, String>();
        for (VmwareProduct product : VmwareProduct.values()) {
            product.findInstallationDirectory(sc).ifPresent(s -> found.put(product, s));
        }

        for (var entry : found.entrySet()) {
            // Each store records the scanned host, the detected directory and the product, which
            // together tell later code where to find vmrun.
            var store = VmwareInstallationStore.builder()
                    .host(input.ref())
                    .dir(entry.getValue())
                    .installationType(entry.getKey())
                    .build();
            // Registers the store under the input entry with the product's display name as its
            // name, using the variant that only adds when not present.
            var ent = DataStorage.get().addStoreIfNotPresent(input, entry.getKey().getName(), store);
            // Children of the new entry are refreshed only when the vmware license feature is
            // supported; otherwise the installation entry is added without refreshing them.
            if (LicenseProvider.get().getFeature("vmware").isSupported()) {
                DataStorage.get().refreshChildren(ent);
            }
        }
    }
}
