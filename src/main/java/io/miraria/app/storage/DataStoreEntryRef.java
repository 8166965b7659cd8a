/*
 * Wraps one store entry as a handle whose type parameter names the store class callers expect.
 * Equality, hashing and text all come from the wrapped entry, so two refs to the same entry are
 * equal. The nested serializer writes only the entry's UUID, and the deserializer looks that UUID
 * up in the storage loaded at read time.
 */
package io.miraria.app.storage;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.miraria.app.ext.DataStore;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import lombok.NonNull;

/**
 * A reference from one store to another entry. In stored data it stands as the referenced entry's
 * id; it is resolved against the loaded storage when read, and an unknown id reads as null.
 */
@JsonSerialize(using = DataStoreEntryRef.Serializer.class)
@JsonDeserialize(using = DataStoreEntryRef.Deserializer.class)
public class DataStoreEntryRef<T extends DataStore> {

    @NonNull
    private final DataStoreEntry entry;

    public DataStoreEntryRef(@NonNull DataStoreEntry entry) {
        this.entry = entry;
    }

    public DataStoreEntry get() {
        return entry;
    }

    /**
     * The cast is unchecked because of erasure, so a store of another class fails only where the
     * caller uses it as T; the result may be null, which checkComplete reports.
     */
    @SuppressWarnings("unchecked")
    public T getStore() {
        return (T) entry.getStore();
    }

    /**
     * Returns this same instance under another type parameter; nothing is checked or copied.
     */
    @SuppressWarnings("unchecked")
    public <S extends DataStore> DataStoreEntryRef<S> asNeeded() {
        return (DataStoreEntryRef<S>) this;
    }

    /**
     * Fails with the entry's name when the entry holds no store, otherwise delegates to the
     * store's own completeness check.
     */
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

    public static final class Serializer extends JsonSerializer<DataStoreEntryRef<?>> {

        @Override
        public void serialize(DataStoreEntryRef<?> value, JsonGenerator gen, SerializerProvider serializers)
                throws IOException {
            // Only the id is written, never the entry's contents, so the referenced entry must be
            // loaded in the storage when the data is read back.
            gen.writeString(value.get().getUuid().toString());
        }
    }

    public static final class Deserializer extends JsonDeserializer<DataStoreEntryRef<?>> {

        @Override
        public DataStoreEntryRef<?> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Besides an unknown id, blank text, malformed UUID text and a storage that is not
            // loaded also read as null instead of failing the whole read.
            var text = p.getValueAsString();
            if (text == null || text.isBlank()) {
                return null;
            }

            UUID uuid;
            try {
                // Surrounding blanks are stripped first, so a UUID padded with spaces still
                // parses.
                uuid = UUID.fromString(text.strip());
            } catch (IllegalArgumentException e) {
                return null;
            }

            var storage = DataStorage.get();
            if (storage == null) {
                return null;
            }

            return storage.getStoreEntryIfPresent(uuid).map(DataStoreEntry::ref).orElse(null);
        }
    }
}
