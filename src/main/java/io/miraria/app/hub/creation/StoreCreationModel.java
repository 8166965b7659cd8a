/*
 * Keeps the editable parts of a connection in JavaFX properties and turns them into a stored
 * entry. validate first checks that a store and a non-blank name are present. It then registers a
 * temporary entry under the model's uuid for as long as the store's own checks run, and it removes
 * that entry on every outcome. finish validates and then either updates the existing entry in
 * place or adds a new entry; in both cases the result is saved and returned.
 */
package io.miraria.app.hub.creation;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

import java.util.UUID;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.Getter;

/**
 * The connection being created or edited in the creation dialog: its provider, name and store. A store is
 * only added to the storage once it is complete and passes its validation.
 */
@Getter
public final class StoreCreationModel {

    /**
     * Taken from the edited entry, else random, so the temporary entry in validate and a newly
     * added entry share one id.
     */
    private final UUID uuid;
    private final DataStoreProvider provider;
    private final DataStoreEntry existingEntry;
    private final StringProperty name;
    private final ObjectProperty<DataStore> store;
    private final BooleanProperty syncable;

    public StoreCreationModel(DataStoreProvider provider, DataStoreEntry existingEntry, String name, DataStore store) {
        this.uuid = existingEntry != null ? existingEntry.getUuid() : UUID.randomUUID();
        this.provider = provider;
        this.existingEntry = existingEntry;
        this.name = new SimpleStringProperty(name);
        this.store = new SimpleObjectProperty<>(store);
        // With no provider the model counts as syncable.
        this.syncable = new SimpleBooleanProperty(provider == null || provider.isSyncable());
    }

    public void validate() throws ValidationException {
        var s = store.getValue();
        if (s == null) {
            throw new ValidationException("No connection is configured");
        }
        // A name of only whitespace counts as missing; the name is stripped wherever it is used,
        // so "  db  " is stored as "db".
        if (name.get() == null || name.get().isBlank()) {
            throw new ValidationException("The connection has no name");
        }

        // A store that asks for its own entry while it validates finds this one, with the uuid it will be stored under
        var inProgress = DataStoreEntry.createNew(uuid, name.get().strip(), s);
        if (existingEntry != null) {
            // The temporary entry mirrors the edited entry's parent and persistent state, so the
            // store validates in the same context it is saved in.
            inProgress.setParentUuid(existingEntry.getParentUuid());
            inProgress.setStorePersistentState(existingEntry.getStorePersistentState());
        }
        // The finally removes the entry on success, on a ValidationException and on any other
        // throwable.
        DataStorage.get().addStoreEntryInProgress(inProgress);
        try {
            s.checkComplete();
            s.validate();
        } catch (ValidationException e) {
            throw e;
        } catch (Throwable t) {
            // Runtime errors are wrapped, so callers only need to catch ValidationException.
            throw new ValidationException(t.getMessage(), t);
        } finally {
            DataStorage.get().removeStoreEntryInProgress(inProgress);
        }
    }

    public DataStoreEntry finish() throws ValidationException {
        validate();

        var storage = DataStorage.get();
        if (existingEntry != null) {
            existingEntry.setName(name.get().strip());
            // An edit keeps the same entry object and uuid; only its name and store change.
            storage.updateEntryStore(existingEntry, store.getValue());
            storage.saveEntry(existingEntry);
            return existingEntry;
        }

        var entry = DataStoreEntry.createNew(uuid, name.get().strip(), store.getValue());
        // The entry returned here, not necessarily the one just created, is the one that is saved
        // and returned.
        var added = storage.addStoreEntryIfNotPresent(entry);
        storage.saveEntry(added);
        return added;
    }
}
