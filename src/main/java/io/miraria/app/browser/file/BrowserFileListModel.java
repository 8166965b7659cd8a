package io.miraria.app.browser.file;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

/**
 * The entries of the directory that a file browser tab shows.
 */
public class BrowserFileListModel {

    private final SimpleObjectProperty<List<BrowserEntry>> all = new SimpleObjectProperty<>(List.of());

    public ObservableValue<List<BrowserEntry>> getAll() {
        return all;
    }

    void setAll(List<BrowserEntry> entries) {
        all.set(List.copyOf(entries));
    }
}
