/*
 * Looks up existing service entries in the global data storage by a linear scan, returning the
 * first match as a typed reference or an empty Optional.
 */
package io.miraria.ext.base.service;

import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.Optional;

public final class ServiceHelper {

    private ServiceHelper() {}

    public static Optional<DataStoreEntryRef<MappedServiceStore>> findMappedServiceStore(
            DataStoreEntryRef<?> parent, int containerPort) {
        // A match needs an equal display parent and container port. Entries with no display parent
        // are never returned, and a null parent argument matches nothing.
        return DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getStore() instanceof MappedServiceStore m
                        && m.getContainerPort() == containerPort
                        && m.getDisplayParent() != null
                        && m.getDisplayParent().equals(parent))
                .findFirst()
                .map(e -> e.<MappedServiceStore>ref());
    }

    public static Optional<DataStoreEntryRef<CustomServiceStore>> findCustomServiceStore(
            DataStoreEntryRef<?> host, int remotePort) {
        // The null check on the remote port avoids unboxing null in the comparison. The host
        // argument must not be null, since equals is called on it.
        return DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getStore() instanceof CustomServiceStore c
                        && c.getRemotePort() != null
                        && c.getRemotePort() == remotePort
                        && host.equals(c.getHost()))
                .findFirst()
                .map(e -> e.<CustomServiceStore>ref());
    }
}
