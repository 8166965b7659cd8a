/*
 * Offers a WSL scan only for Windows systems, and runs it by adding a host store under the scanned
 * entry and refreshing its children.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.OsType;

import lombok.SneakyThrows;

public final class WslScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl sc) {
        if (sc.getOsType() != OsType.WINDOWS) {
            return null;
        }

        // Non-Windows systems already returned null above; the second argument is true when
        // WslHelper finds no WSL installation.
        return new ScanOpportunity("windowsSubsystem", !WslHelper.isWslInstalled(sc));
    }

    @SneakyThrows
    @Override
    public void scan(DataStoreEntry entry, ShellControl sc) {
        // The WSL host entry is added only if it is not already present under this parent.
        var wslHostName =
                DataStorage.get().addStoreIfNotPresent(entry, "WSL distributions", WslHostStore.builder()
                        .host(entry.ref())
                        .build());
        DataStorage.get().refreshChildrenOrThrow(wslHostName);
    }
}
