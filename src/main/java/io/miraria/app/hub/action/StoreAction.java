package io.miraria.app.hub.action;

import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStoreEntryRef;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * An action run on a single stored connection.
 *
 * @param <T> the type of the store the action runs on
 */
@Getter
@SuperBuilder
public abstract class StoreAction<T extends DataStore> extends AbstractAction {

    protected final DataStoreEntryRef<T> ref;
}
