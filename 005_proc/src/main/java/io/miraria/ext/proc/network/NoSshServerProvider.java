/*
 * Reports a scanned host with no listening SSH server as a scan result labelled with a localized
 * notice; scanning it does nothing.
 */
package io.miraria.ext.proc.network;

import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DataStoreFormatter;

import javafx.beans.property.ReadOnlyStringWrapper;

final class NoSshServerProvider extends ScanProvider {

    private NetworkScan.GenericArpTableEntry hostTarget;

    NoSshServerProvider(NetworkScan.GenericArpTableEntry hostTarget) {
        this.hostTarget = hostTarget;
    }

    @Override
    public ScanOpportunity create(DataStoreEntry parent, ShellControl parentShell) {
        // The label is the address, the formatted hostname in parentheses if known, then a dash
        // and the localized noListeningSshServer text.
        var name = hostTarget.getAddress() + (hostTarget.getHostname() != null ? (" (" + DataStoreFormatter.formatHostName(hostTarget.getHostname(), Integer.MAX_VALUE) + ")") : "") + " - " + AppI18n.get("noListeningSshServer");
        return new ScanOpportunity(new ReadOnlyStringWrapper(name), true);
    }

    @Override
    public void scan(DataStoreEntry entry, ShellControl shellControl) {
    }
}
