package io.miraria.app.storage;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreProviders;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.NameableStore;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

@Getter
public class DataStoreEntry extends DataStorageElement {

    @Setter
    private volatile DataStore store;

    @Setter
    private volatile UUID parentUuid;

    @Setter
    private volatile DataStoreState storePersistentState;

    @Setter
    private volatile DataStoreCategoryConfig categoryConfig;

    @Setter
    private volatile UUID categoryUuid = DataStoreCategory.DEFAULT_CATEGORY_UUID;

    @Setter
    private volatile int orderIndex;

    @Setter
    private volatile Instant lastAccess;

    private final Instant storageCreationDate;

    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    private DataStoreEntry(@NonNull UUID uuid, @NonNull String name, DataStore store) {
        super(uuid, name);
        this.store = store;
        this.storageCreationDate = Instant.now();
        this.lastAccess = storageCreationDate;
    }

    public static DataStoreEntry createNew(@NonNull DataStore store) {
        var name = store instanceof NameableStore nameable && nameable.getName() != null
                ? nameable.getName()
                : store.getClass().getSimpleName();
        return createNew(name, store);
    }

    public static DataStoreEntry createNew(@NonNull String name, @NonNull DataStore store) {
        return createNew(UUID.randomUUID(), name, store);
    }

    public static DataStoreEntry createNew(@NonNull UUID uuid, @NonNull String name, @NonNull DataStore store) {
        return new DataStoreEntry(uuid, name, store);
    }

    public static DataStoreEntry createTempWrapper(@NonNull DataStore store) {
        return createNew(UUID.randomUUID(), "Temporary", store);
    }

    public <T extends DataStore> DataStoreEntryRef<T> ref() {
        return new DataStoreEntryRef<>(this);
    }

    public <T> T getCache(String key, Class<T> type, T defaultValue) {
        var value = cache.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    public void setCache(String key, Object value) {
        if (value == null) {
            cache.remove(key);
        } else {
            cache.put(key, value);
        }
    }

    public boolean isComplete() {
        return getValidity() == Validity.COMPLETE;
    }

    public Validity getValidity() {
        if (store == null) {
            return Validity.LOAD_FAILED;
        }
        return store.isComplete() ? Validity.COMPLETE : Validity.INCOMPLETE;
    }

    public DataStoreProvider getProvider() {
        return DataStoreProviders.byStore(store).orElse(null);
    }

    public enum Validity {
        LOAD_FAILED,
        INCOMPLETE,
        COMPLETE;

        public boolean isUsable() {
            return this != LOAD_FAILED;
        }
    }

    @Override
    public String toString() {
        return name + " (" + uuid + ")";
    }
}
