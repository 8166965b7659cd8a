package io.miraria.app.storage;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreState;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

@Getter
public class DataStoreEntry {

    private final UUID uuid;

    @Setter
    private volatile String name;

    @Setter
    private volatile DataStore store;

    @Setter
    private volatile UUID parentUuid;

    @Setter
    private volatile DataStoreState storePersistentState;

    @Setter
    private volatile DataStoreCategoryConfig categoryConfig;

    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    private DataStoreEntry(@NonNull UUID uuid, @NonNull String name, DataStore store) {
        this.uuid = uuid;
        this.name = name;
        this.store = store;
    }

    public static DataStoreEntry createNew(@NonNull String name, @NonNull DataStore store) {
        return createNew(UUID.randomUUID(), name, store);
    }

    public static DataStoreEntry createNew(@NonNull UUID uuid, @NonNull String name, @NonNull DataStore store) {
        return new DataStoreEntry(uuid, name, store);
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
        return store != null && store.isComplete();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataStoreEntry that && uuid.equals(that.uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return name + " (" + uuid + ")";
    }
}
