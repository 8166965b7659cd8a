/*
 * Registers an askpass expectation for an elevation request, using the configured password query
 * and a secret id taken from the connection's data storage entry.
 */
package io.miraria.app.process;

import io.miraria.app.ext.DataStore;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQuery;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;
import java.util.UUID;

/**
 * Answers elevation prompts with the password of a connection's identity. The secret is filed
 * under the connection's entry, so a cached answer is shared by all sessions of that connection.
 */
public class BaseElevationHandler implements ElevationHandler {

    private final DataStore store;
    private final SecretRetrievalStrategy password;
    /**
     * Random per handler. It is used when there is no store, no data storage or no entry for the
     * store, and in that case cached answers are shared only by this handler.
     */
    private final UUID fallbackId = UUID.randomUUID();

    public BaseElevationHandler(DataStore store, SecretRetrievalStrategy password) {
        this.store = store;
        this.password = password;
    }

    @Override
    public boolean handleRequest(UUID requestId, CountDown countDown, boolean confirmIfNeeded, boolean interactive) {
        var ref = getSecretRef();
        if (ref == null) {
            return false;
        }

        SecretManager.expectAskpass(
                requestId,
                ref.getSecretId(),
                List.of(SecretQuery.confirmElevationIfNeeded(password.query(), confirmIfNeeded)),
                SecretQuery.prompt(false),
                List.of(),
                List.of(),
                countDown,
                interactive);
        return true;
    }

    @Override
    public SecretReference getSecretRef() {
        // Gives no reference when there is no password strategy or when the strategy does not
        // expect a query.
        if (password == null || !password.expectsQuery()) {
            return null;
        }

        return SecretReference.ofUuid(getSecretId());
    }

    private UUID getSecretId() {
        if (store == null || DataStorage.get() == null) {
            return fallbackId;
        }

        // The stored entry is preferred, and an entry still being created is the next choice.
        return DataStorage.get()
                .getStoreEntryIfPresent(store, true)
                .or(() -> DataStorage.get().getStoreEntryInProgressIfPresent(store))
                .map(DataStoreEntry::getUuid)
                .orElse(fallbackId);
    }
}
