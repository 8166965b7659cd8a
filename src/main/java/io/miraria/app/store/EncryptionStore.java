/*
 * Store that can return a copy with updated principals; by default its access scope is the plain
 * encryption scope.
 */
package io.miraria.app.store;

import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStoreAccessScope;

public interface EncryptionStore extends DataStore {

    DataStore withUpdatedPrincipals();

    default DataStoreAccessScope getAccessScope() {
        return DataStoreAccessScope.encryption();
    }
}
