package io.miraria.app.util;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;

import javafx.collections.ObservableList;

/**
 * Searches a connection for things that can be added and fills the lists of a scan dialog.
 */
public interface ScanDialogAction {

    /**
     * Fills the available opportunities and the ones selected by default.
     *
     * @return whether the connection could be scanned at all
     */
    boolean scan(
            ObservableList<ScanProvider.ScanOpportunity> all,
            ObservableList<ScanProvider.ScanOpportunity> selected,
            DataStoreEntry entry,
            ShellControl shellControl)
            throws Exception;
}
