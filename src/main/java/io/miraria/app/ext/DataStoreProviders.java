/*
 * Loads every store provider through ServiceLoader once, validates each, and rejects duplicate
 * ids. It then answers lookups by id, store class, store instance or provider class with a linear
 * search over the cached list, in load order, so the first match wins.
 */
package io.miraria.app.ext;

import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;

public final class DataStoreProviders {

    private static List<DataStoreProvider> ALL;

    private DataStoreProviders() {}

    public static synchronized List<DataStoreProvider> getAll() {
        if (ALL == null) {
            ALL = ServiceLoader.load(DataStoreProvider.class).stream()
                    .map(ServiceLoader.Provider::get)
                    .toList();
            // Each provider's validate throws for a listed class that is not a DataStore.
            ALL.forEach(DataStoreProvider::validate);
            // Compares every provider with every other one, e.g. two providers both with id "ssh"
            // throw IllegalStateException naming both classes.
            for (var p : ALL) {
                var other = ALL.stream()
                        .filter(o -> o != p && o.getId().equals(p.getId()))
                        .findFirst();
                if (other.isPresent()) {
                    throw new IllegalStateException("Store type id " + p.getId() + " is given by both "
                            + p.getClass().getName() + " and " + other.get().getClass().getName());
                }
            }
        }
        return ALL;
    }

    public static Optional<DataStoreProvider> byId(String id) {
        // A null id gives empty instead of reaching equals.
        if (id == null) {
            return Optional.empty();
        }

        return getAll().stream().filter(p -> p.getId().equals(id)).findFirst();
    }

    public static Optional<DataStoreProvider> byStoreClass(Class<?> c) {
        if (c == null) {
            return Optional.empty();
        }

        // Matches through contains, so only an exact listed class is found; a subclass of a listed
        // store class gives empty.
        return getAll().stream()
                .filter(p -> p.getStoreClasses().contains(c))
                .findFirst();
    }

    public static Optional<DataStoreProvider> byStore(DataStore store) {
        if (store == null) {
            return Optional.empty();
        }

        // Uses the store's runtime class, under the same exact-class rule as byStoreClass.
        return byStoreClass(store.getClass());
    }

    @SuppressWarnings("unchecked")
    public static <T extends DataStoreProvider> T byClass(Class<T> c) {
        // isInstance also matches subclasses of c, so the first provider that is an instance of c
        // is returned. If none is, IllegalArgumentException is thrown.
        return (T) getAll().stream()
                .filter(c::isInstance)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Provider " + c.getName() + " is not registered"));
    }

    public static List<Class<?>> getStoreClasses() {
        // The store classes of all providers in provider order, with duplicates kept.
        return getAll().stream()
                .flatMap(p -> p.getStoreClasses().stream())
                .toList();
    }
}
