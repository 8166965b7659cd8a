/*
 * A store that may be turned into an abstract host, or moved under one as its new parent through
 * withNewParent.
 */
package io.miraria.ext.base.host;

import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStoreEntryRef;

public interface AbstractHostTransformStore extends DataStore {

    boolean canConvertToAbstractHost();

    AbstractHostStore createAbstractHostStore();

    AbstractHostTransformStore withNewParent(DataStoreEntryRef<AbstractHostStore> abstractHostStoreRef);
}
