package io.miraria.app.storage;

import io.miraria.app.core.AppProperties;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.LocalStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataStorage {

    public static final UUID LOCAL_ID = new UUID(0, 0);

    private static final Map<DataStore, DataStoreState> DETACHED_STATES = new IdentityHashMap<>();

    private static DataStorage INSTANCE;

    private final Path dataDir;
    private final List<DataStoreEntry> storeEntries = new CopyOnWriteArrayList<>();
    private final List<DataStoreEntry> storeEntriesInProgress = new CopyOnWriteArrayList<>();
    private final DataStoreEntry local;

    protected DataStorage(Path dataDir) {
        this.dataDir = dataDir;
        this.local = DataStoreEntry.createNew(LOCAL_ID, "Local Machine", new LocalStore());
        storeEntries.add(local);
    }

    public static DataStorage get() {
        return INSTANCE;
    }

    public static synchronized void init() {
        if (INSTANCE == null) {
            INSTANCE = new DataStorage(AppProperties.get().getStorageDir());
        }
    }

    public static synchronized void reset() {
        INSTANCE = null;
    }

    public static DataStoreState getStoreState(DataStore store) {
        var storage = get();
        if (storage != null) {
            var entry = storage.getStoreEntryIfPresent(store, true)
                    .or(() -> storage.getStoreEntryInProgressIfPresent(store));
            if (entry.isPresent()) {
                return entry.get().getStorePersistentState();
            }
        }

        synchronized (DETACHED_STATES) {
            return DETACHED_STATES.get(store);
        }
    }

    public static void setStoreState(DataStore store, DataStoreState state) {
        var storage = get();
        if (storage != null) {
            var entry = storage.getStoreEntryIfPresent(store, true)
                    .or(() -> storage.getStoreEntryInProgressIfPresent(store));
            if (entry.isPresent()) {
                entry.get().setStorePersistentState(state);
                return;
            }
        }

        synchronized (DETACHED_STATES) {
            DETACHED_STATES.put(store, state);
        }
    }

    public Path getDataDir() {
        return dataDir;
    }

    public DataStoreEntry local() {
        return local;
    }

    public List<DataStoreEntry> getStoreEntries() {
        return Collections.unmodifiableList(storeEntries);
    }

    public Optional<DataStoreEntry> getStoreEntryIfPresent(UUID uuid) {
        return storeEntries.stream().filter(e -> e.getUuid().equals(uuid)).findFirst();
    }

    public Optional<DataStoreEntry> getStoreEntryIfPresent(DataStore store, boolean identityOnly) {
        if (store == null) {
            return Optional.empty();
        }

        var identical = storeEntries.stream().filter(e -> e.getStore() == store).findFirst();
        if (identical.isPresent() || identityOnly) {
            return identical;
        }

        return storeEntries.stream()
                .filter(e -> Objects.equals(e.getStore(), store))
                .findFirst();
    }

    public Optional<DataStoreEntry> getStoreEntryInProgressIfPresent(DataStore store) {
        if (store == null) {
            return Optional.empty();
        }

        return storeEntriesInProgress.stream()
                .filter(e -> e.getStore() == store)
                .findFirst();
    }

    public void addStoreEntryInProgress(DataStoreEntry entry) {
        storeEntriesInProgress.add(entry);
    }

    public void removeStoreEntryInProgress(DataStoreEntry entry) {
        storeEntriesInProgress.remove(entry);
    }

    public DataStoreEntry addStoreEntryIfNotPresent(DataStoreEntry entry) {
        var existing = getStoreEntryIfPresent(entry.getUuid());
        if (existing.isPresent()) {
            return existing.get();
        }

        storeEntries.add(entry);
        return entry;
    }

    public DataStoreEntry addStoreIfNotPresent(String name, DataStore store) {
        var existing = getStoreEntryIfPresent(store, false);
        return existing.orElseGet(() -> addStoreEntryIfNotPresent(DataStoreEntry.createNew(name, store)));
    }

    public void deleteStoreEntry(DataStoreEntry entry) {
        if (entry.equals(local)) {
            throw new IllegalArgumentException("The local machine can not be deleted");
        }

        storeEntries.remove(entry);
        storeEntries.stream()
                .filter(e -> entry.getUuid().equals(e.getParentUuid()))
                .toList()
                .forEach(this::deleteStoreEntry);
    }

    public List<DataStoreEntry> getStoreChildren(DataStoreEntry entry) {
        var list = new ArrayList<DataStoreEntry>();
        for (var e : storeEntries) {
            if (entry.getUuid().equals(e.getParentUuid())) {
                list.add(e);
            }
        }
        return list;
    }

    public DataStoreCategoryConfig getEffectiveCategoryConfig(DataStoreEntry entry) {
        var config = entry.getCategoryConfig() != null ? entry.getCategoryConfig() : DataStoreCategoryConfig.empty();
        var parentUuid = entry.getParentUuid();
        var visited = new ArrayList<UUID>();
        while (parentUuid != null && !visited.contains(parentUuid)) {
            visited.add(parentUuid);
            var parent = getStoreEntryIfPresent(parentUuid);
            if (parent.isEmpty()) {
                break;
            }
            config = config.merge(parent.get().getCategoryConfig());
            parentUuid = parent.get().getParentUuid();
        }
        return config;
    }
}
