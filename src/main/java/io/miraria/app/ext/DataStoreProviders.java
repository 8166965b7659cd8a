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
            ALL.forEach(DataStoreProvider::validate);
        }
        return ALL;
    }

    public static Optional<DataStoreProvider> byStore(DataStore store) {
        if (store == null) {
            return Optional.empty();
        }

        return getAll().stream()
                .filter(p -> p.getStoreClasses().contains(store.getClass()))
                .findFirst();
    }
}
