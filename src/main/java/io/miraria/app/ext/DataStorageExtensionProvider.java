/*
 * Loads the storage extensions registered through ServiceLoader once and caches them. initAll
 * calls each extension's storageInit in load order. Any failure is handled through
 * ErrorEventFactory, so one failing extension does not stop the rest.
 */
package io.miraria.app.ext;

import io.miraria.app.issue.ErrorEventFactory;

import java.util.List;
import java.util.ServiceLoader;

/**
 * Adds to the storage once it has loaded the stored connections, registered as a service.
 */
public abstract class DataStorageExtensionProvider {

    /**
     * Unmodifiable list from toList, filled on the first getAll call under the class lock.
     */
    private static List<DataStorageExtensionProvider> ALL;

    public static synchronized List<DataStorageExtensionProvider> getAll() {
        if (ALL == null) {
            ALL = ServiceLoader.load(DataStorageExtensionProvider.class).stream()
                    .map(ServiceLoader.Provider::get)
                    .toList();
        }
        return ALL;
    }

    public static void initAll() {
        for (var provider : getAll()) {
            try {
                provider.storageInit();
            } catch (Throwable t) {
                // Catches Throwable, so errors as well as exceptions are reported here instead of
                // ending the loop.
                ErrorEventFactory.fromThrowable(t).handle();
            }
        }
    }

    /**
     * Does nothing by default.
     */
    public void storageInit() throws Exception {}
}
