/*
 * Widens an encryption store's access scope with the scopes of those dependencies that are
 * themselves encryption stores.
 */
package io.miraria.app.store;

import io.miraria.app.storage.DataStoreAccessScope;

public interface AccessScopeDependencyStore extends EncryptionStore {

    @Override
    default DataStoreAccessScope getAccessScope() {
        var scope = DataStoreAccessScope.encryption();
        for (var dependency : getDependencies()) {
            // Dependencies whose store is null or not an EncryptionStore fail this check and add
            // nothing to the scope.
            if (dependency.getStore() instanceof EncryptionStore encryptionStore) {
                scope = scope.merge(encryptionStore.getAccessScope());
            }
        }
        return scope;
    }
}
