package io.miraria.app.storage;

import io.miraria.app.core.AppProperties;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.ExpandedLifecycleStore;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.LocalStore;
import io.miraria.app.issue.ErrorEventFactory;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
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
    private volatile boolean entriesAvailable;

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
            INSTANCE.entriesAvailable = true;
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

    public boolean isEntriesAvailable() {
        return entriesAvailable;
    }

    public List<DataStoreEntry> getStoreEntries() {
        return Collections.unmodifiableList(storeEntries);
    }

    public Optional<DataStoreEntry> getStoreEntryIfPresent(UUID uuid) {
        return storeEntries.stream().filter(e -> e.getUuid().equals(uuid)).findFirst();
    }

    public DataStoreEntry getStoreEntry(UUID uuid) {
        return getStoreEntryIfPresent(uuid)
                .orElseThrow(() -> new IllegalArgumentException("No connection with id " + uuid + " exists"));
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

    public void updateEntryStore(DataStoreEntry entry, DataStore store) {
        if (entry.getStore() == store) {
            return;
        }

        entry.setStore(store);
        entry.touch();
    }

    public boolean refreshChildren(DataStoreEntry entry) {
        try {
            return refreshChildrenOrThrow(entry);
        } catch (Throwable t) {
            ErrorEventFactory.fromThrowable(t).handle();
            return false;
        }
    }

    public boolean refreshChildrenOrThrow(DataStoreEntry entry) throws Exception {
        if (!(entry.getStore() instanceof FixedHierarchyStore hierarchyStore)) {
            return false;
        }

        var oldChildren = getStoreChildren(entry);
        var kept = new HashSet<DataStoreEntry>();
        for (var ref : hierarchyStore.listChildren()) {
            if (ref == null) {
                continue;
            }

            var child = ref.get();
            var existing = oldChildren.stream()
                    .filter(old -> !kept.contains(old) && isSameChild(old, child))
                    .findFirst();
            if (existing.isPresent()) {
                var old = existing.get();
                if (child.getStore() instanceof FixedChildStore newStore
                        && old.getStore() instanceof FixedChildStore oldStore) {
                    updateEntryStore(old, newStore.merge(oldStore));
                } else {
                    updateEntryStore(old, child.getStore());
                }
                if (child.getStorePersistentState() != null) {
                    old.setStorePersistentState(old.getStorePersistentState() != null
                            ? old.getStorePersistentState().mergeCopy(child.getStorePersistentState())
                            : child.getStorePersistentState());
                }
                kept.add(old);
                continue;
            }

            child.setParentUuid(entry.getUuid());
            child.setCategoryUuid(entry.getCategoryUuid());
            kept.add(addStoreEntryIfNotPresent(child));
        }

        if (hierarchyStore.removeLeftovers()) {
            oldChildren.stream().filter(old -> !kept.contains(old)).forEach(this::deleteStoreEntry);
        }

        var provider = entry.getProvider();
        if (provider != null) {
            provider.onChildrenRefresh(entry);
        }
        return true;
    }

    private static boolean isSameChild(DataStoreEntry old, DataStoreEntry child) {
        if (old.getStore() instanceof FixedChildStore oldStore
                && child.getStore() instanceof FixedChildStore newStore
                && oldStore.getFixedId().isPresent()
                && newStore.getFixedId().isPresent()) {
            return oldStore.getClass() == newStore.getClass()
                    && oldStore.getFixedId().getAsInt() == newStore.getFixedId().getAsInt();
        }

        return Objects.equals(old.getStore(), child.getStore());
    }

    public void finalizeWithDependencies(DataStoreEntry entry) {
        for (var e : getDependentEntries(entry)) {
            finalizeEntry(e);
        }
    }

    private List<DataStoreEntry> getDependentEntries(DataStoreEntry entry) {
        var list = new ArrayList<DataStoreEntry>();
        list.add(entry);
        for (var i = 0; i < list.size(); i++) {
            var current = list.get(i);
            for (var e : storeEntries) {
                if (list.contains(e) || e.getStore() == null) {
                    continue;
                }

                var isChild = current.getUuid().equals(e.getParentUuid());
                var dependsOn = e.getStore().getDependencies().stream()
                        .anyMatch(ref -> ref != null && ref.get().equals(current));
                if (isChild || dependsOn) {
                    list.add(e);
                }
            }
        }
        return list.reversed();
    }

    private void finalizeEntry(DataStoreEntry entry) {
        if (!(entry.getStore() instanceof ExpandedLifecycleStore lifecycleStore)) {
            return;
        }

        try {
            lifecycleStore.finalizeStore();
        } catch (Throwable t) {
            ErrorEventFactory.fromThrowable(t).omit().handle();
        }
    }

    public DataStoreEntry addStoreIfNotPresent(DataStoreEntry parent, String name, DataStore store) {
        var existing = getStoreEntryIfPresent(store, false);
        if (existing.isPresent()) {
            return existing.get();
        }

        var entry = DataStoreEntry.createNew(name, store);
        if (parent != null) {
            entry.setParentUuid(parent.getUuid());
            entry.setCategoryUuid(parent.getCategoryUuid());
        }
        return addStoreEntryIfNotPresent(entry);
    }

    public void deleteStoreEntry(DataStoreEntry entry) {
        if (entry.equals(local)) {
            throw new IllegalArgumentException("The local machine can not be deleted");
        }

        finalizeEntry(entry);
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
