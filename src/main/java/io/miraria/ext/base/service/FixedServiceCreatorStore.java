/*
 * Contract for a store that generates its own service entries on demand. Manual refresh is allowed
 * unless an implementation overrides the default.
 */
package io.miraria.ext.base.service;

import io.miraria.app.ext.DataStore;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.List;

public interface FixedServiceCreatorStore extends DataStore {

    List<? extends DataStoreEntryRef<? extends AbstractServiceStore>> createFixedServices() throws Exception;

    default boolean allowManualServicesRefresh() {
        return true;
    }
}
