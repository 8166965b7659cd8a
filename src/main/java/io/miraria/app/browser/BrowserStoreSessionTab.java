/*
 * Base of every tab that a session model holds: it keeps the owning model and the connection's
 * entry ref. The model calls init before adding a tab, and close when closing it.
 */
package io.miraria.app.browser;

import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

import lombok.Getter;

@Getter
public abstract class BrowserStoreSessionTab<T extends DataStore> {

    protected final BrowserFullSessionModel browserModel;
    protected final DataStoreEntryRef<? extends T> entry;

    protected BrowserStoreSessionTab(BrowserFullSessionModel browserModel, DataStoreEntryRef<? extends T> entry) {
        this.browserModel = browserModel;
        this.entry = entry;
    }

    /**
     * Builds a new property on every call, holding the entry's name at that moment, so it doesn't
     * follow later renames.
     */
    public ObservableValue<String> getName() {
        return new SimpleStringProperty(entry.get().getName());
    }

    public abstract void init() throws Exception;

    public abstract void close();
}
