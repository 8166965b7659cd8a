/*
 * Offers and performs discovery of a local mesh-network client installation. create offers nothing
 * for peer entries or remote shells, and passes whether the client is missing when building the
 * opportunity. scan adds an install entry if none is present, then refreshes its children unless
 * running on Linux or the client reports being disconnected.
 */
package io.miraria.ext.proc.netbird;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

public final class NetbirdScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl shellControl) throws Exception {
        if (entry.getStore() instanceof NetbirdPeerStore || !shellControl.isLocal()) {
            return null;
        }

        var view = new NetbirdCommandView(shellControl);
        return new ScanOpportunity("netbirdDeviceScan", !view.isInstalled(), null);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl shellControl) throws Exception {
        var view = new NetbirdCommandView(shellControl);

        var newSt = NetbirdInstallStore.builder().build();
        var newEntry = DataStorage.get().addStoreIfNotPresent(entry, "Netbird connections", newSt);
        if (OsType.ofLocal() != OsType.LINUX && !view.isDisconnected()) {
            DataStorage.get().refreshChildren(newEntry);
        }
    }
}
