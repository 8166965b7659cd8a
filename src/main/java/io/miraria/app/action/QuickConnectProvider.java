/*
 * Collects the quick connect handlers that ServiceLoader finds and lets callers look one up by
 * name. Each handler either finds an existing entry for a store or builds a store from the typed
 * text, and then opens the entry through the hub launch action.
 */
package io.miraria.app.action;

import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.action.impl.LaunchHubLeafProvider;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;

/**
 * Turns a quick connect text such as {@code ssh user@host} into a connection, registered as a service.
 */
public interface QuickConnectProvider {

    static List<QuickConnectProvider> getAll() {
        return Registry.ALL;
    }

    static Optional<QuickConnectProvider> byName(String name) {
        // Names are compared without regard to case, and the first match in ServiceLoader order
        // wins, so "SSH" finds a provider named ssh.
        return getAll().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst();
    }

    String getName();

    Optional<DataStoreEntry> findExisting(DataStore store);

    DataStore createStore(String content, DataStore store);

    String getPlaceholder();

    default String getTemplate() {
        // For a provider named ssh this gives "ssh ", the name followed by a space.
        return getName() + " ";
    }

    default boolean skipDialogIfPossible() {
        return false;
    }

    default void open(DataStoreEntry entry) {
        LaunchHubLeafProvider.Action.builder().ref(entry.ref()).build().executeAsync();
    }

    final class Registry {

        /**
         * Loaded once, on first access to Registry, so the service lookup waits until getAll is
         * first called. It lives in a nested class because an interface field can't be private.
         */
        private static final List<QuickConnectProvider> ALL = ServiceLoader.load(QuickConnectProvider.class).stream()
                .map(ServiceLoader.Provider::get)
                .toList();

        private Registry() {}
    }
}
