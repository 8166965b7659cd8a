package io.miraria.app.hub.action;

import io.miraria.app.ext.DataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.ThreadHelper;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * An action run on a single stored connection.
 *
 * @param <T> the type of the store the action runs on
 */
@Getter
@SuperBuilder
public abstract class StoreAction<T extends DataStore> {

    protected final DataStoreEntryRef<T> ref;

    public abstract void executeImpl() throws Exception;

    public void executeSync() {
        try {
            executeImpl();
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).handle();
        }
    }

    public void executeAsync() {
        ThreadHelper.runAsync(this::executeSync);
    }
}
