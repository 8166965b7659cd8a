/*
 * Stands for a scanned host on which none of the requested ports accepted an SSH connection.
 * create shows such a host as a disabled choice, and scan does nothing, so the host is listed but
 * never saved.
 */
package io.miraria.ext.proc.network;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DataStoreFormatter;

import javafx.beans.property.ReadOnlyStringWrapper;

final class NoListeningSshProvider extends ScanProvider {

    private final NetworkHostScanner.Host host;

    NoListeningSshProvider(NetworkHostScanner.Host host) {
        this.host = host;
    }

    @Override
    public ScanOpportunity create(DataStoreEntry p, ShellControl pc) {
        // The label reads "address (hostname) - " followed by the localized no-listening-server
        // text, and the host-name part is omitted when no name is known. The true flag marks the
        // choice disabled, which NetworkScanComp uses to put it last.
        var name =
                host.getAddress()
                        + (host.getHostName() != null
                                ? (" (" + DataStoreFormatter.formatHostName(host.getHostName(), Integer.MAX_VALUE) + ")")
                                : "")
                        + " - "
                        + AppI18n.get("noListeningSshServer");
        return new ScanOpportunity(new ReadOnlyStringWrapper(name), true);
    }

    @Override
    public void scan(DataStoreEntry parent, ShellControl pc) {}
}
