package io.miraria.app.storage;

import io.miraria.app.ext.DataStore;

import java.util.Objects;

import lombok.NonNull;

public class DataStoreEntryRef<T extends DataStore> {

    @NonNull
    private final DataStoreEntry entry;

    public DataStoreEntryRef(@NonNull DataStoreEntry entry) {
        this.entry = entry;
    }

    public DataStoreEntry get() {
        return entry;
    }

    @SuppressWarnings("unchecked")
    public T getStore() {
        return (T) entry.getStore();
    }

    @SuppressWarnings("unchecked")
    public <S extends DataStore> DataStoreEntryRef<S> asNeeded() {
        return (DataStoreEntryRef<S>) this;
    }

    public void checkComplete() throws Throwable {
        var store = getStore();
        if (store == null) {
            throw new IllegalStateException("Store of " + entry.getName() + " is not available");
        }
        store.checkComplete();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataStoreEntryRef<?> r && Objects.equals(r.entry, entry);
    }

    @Override
    public int hashCode() {
        return entry.hashCode();
    }

    @Override
    public String toString() {
        return entry.getName();
    }
}
