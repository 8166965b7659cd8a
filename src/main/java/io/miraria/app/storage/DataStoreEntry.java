/*
 * A stored connection: the store object, its place in the tree (parent, category, order), colour,
 * timestamps and a cache that lasts only for the run. fromJson builds an entry without
 * deserializing the store, so the store and state JSON are kept raw in storeNode and stateNode.
 * toJson serializes the live store when one is set and otherwise writes the raw node back, so a
 * store that could not be loaded keeps its data across a save. Fields are volatile, so a value set
 * on one thread is seen by readers on others.
 */
package io.miraria.app.storage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreProviders;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.NameableStore;
import io.miraria.core.JacksonMapper;

import java.io.UncheckedIOException;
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

    /**
     * The name of the colour that marks the entry, or null.
     */
    @Setter
    private volatile String color;

    @Setter
    private volatile Instant lastAccess;

    /**
     * Set once at creation or load and always written, so it survives every save unchanged.
     */
    private final Instant storageCreationDate;

    /**
     * The cache is never written by toJson, so its values are lost when the application restarts.
     */
    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    @Setter
    private volatile JsonNode storeNode;

    private volatile JsonNode stateNode;

    private DataStoreEntry(@NonNull UUID uuid, @NonNull String name, DataStore store) {
        this(uuid, name, store, Instant.now());
    }

    private DataStoreEntry(@NonNull UUID uuid, @NonNull String name, DataStore store, Instant storageCreationDate) {
        super(uuid, name);
        this.store = store;
        this.storageCreationDate = storageCreationDate;
        this.lastAccess = storageCreationDate;
    }

    static DataStoreEntry fromJson(ObjectNode node) {
        var uuid = UUID.fromString(node.required("uuid").asText());
        // A missing name becomes the UUID text, so every loaded entry has a name.
        var name = node.path("name").asText(uuid.toString());
        // The store stays null until setStore is called; until then getValidity reports
        // LOAD_FAILED.
        var entry = new DataStoreEntry(uuid, name, null, readInstant(node, "storageCreationDate", Instant.now()));
        entry.parentUuid = readUuid(node, "parentUuid");
        var category = readUuid(node, "categoryUuid");
        // A missing or malformed category UUID puts the entry in the default category.
        entry.categoryUuid = category != null ? category : DataStoreCategory.DEFAULT_CATEGORY_UUID;
        entry.orderIndex = node.path("orderIndex").asInt(0);
        // Missing or unparsable times fall back to the creation date; this also overwrites the
        // current time that the superclass constructor set as lastModified.
        entry.lastAccess = readInstant(node, "lastAccess", entry.storageCreationDate);
        entry.lastModified = readInstant(node, "lastModified", entry.storageCreationDate);
        var config = node.get("categoryConfig");
        if (config != null && config.isObject()) {
            entry.categoryConfig = JacksonMapper.getDefault().convertValue(config, DataStoreCategoryConfig.class);
        }
        var storeNode = node.get("store");
        // Only JSON objects are kept; any other value type becomes null and is not written back.
        entry.storeNode = storeNode != null && storeNode.isObject() ? storeNode : null;
        var stateNode = node.get("storePersistentState");
        entry.stateNode = stateNode != null && stateNode.isObject() ? stateNode : null;
        return entry;
    }

    ObjectNode toJson() {
        var node = JsonNodeFactory.instance.objectNode();
        node.put("uuid", uuid.toString());
        node.put("name", name);
        if (parentUuid != null) {
            node.put("parentUuid", parentUuid.toString());
        }
        if (categoryUuid != null) {
            node.put("categoryUuid", categoryUuid.toString());
        }
        node.put("orderIndex", orderIndex);
        node.put("storageCreationDate", storageCreationDate.toString());
        if (lastAccess != null) {
            node.put("lastAccess", lastAccess.toString());
        }
        if (lastModified != null) {
            node.put("lastModified", lastModified.toString());
        }
        if (categoryConfig != null) {
            node.set("categoryConfig", JacksonMapper.getDefault().valueToTree(categoryConfig));
        }
        // The provider id is written only when a provider is found for the current store.
        var provider = getProvider();
        if (provider != null) {
            node.put("provider", provider.getId());
        }
        var current = store;
        if (current != null) {
            // Writing the live store also replaces storeNode as a side effect, so later saves
            // without a store reuse this latest form.
            try {
                var mapper = JacksonMapper.getDefault();
                storeNode = mapper.readTree(mapper.writerFor(DataStore.class).writeValueAsString(current));
            } catch (JsonProcessingException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (storeNode != null) {
            node.set("store", storeNode);
        }
        var state = storePersistentState;
        // A live state takes precedence over the loaded stateNode. If it cannot be converted, no
        // state is written at all, because the else branch does not fall back to stateNode.
        if (state != null) {
            try {
                node.set("storePersistentState", JacksonMapper.getDefault().valueToTree(state));
            } catch (IllegalArgumentException e) {
                // A state that can't be written is kept for this run only
            }
        } else if (stateNode != null) {
            node.set("storePersistentState", stateNode);
        }
        return node;
    }

    /**
     * Gives null for an absent value, a value that is not text, or text such as "abc" that
     * UUID.fromString rejects.
     */
    private static UUID readUuid(ObjectNode node, String field) {
        var value = node.get(field);
        if (value == null || !value.isTextual()) {
            return null;
        }
        try {
            return UUID.fromString(value.asText());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Parses the text form that Instant.toString writes; any absent, non-text or unparsable value
     * gives the default.
     */
    private static Instant readInstant(ObjectNode node, String field, Instant defaultValue) {
        var value = node.get(field);
        if (value == null || !value.isTextual()) {
            return defaultValue;
        }
        try {
            return Instant.parse(value.asText());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static DataStoreEntry createNew(@NonNull DataStore store) {
        // Uses the name from a NameableStore when it is not null; otherwise uses the store's
        // simple class name.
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

    /**
     * Gives the default when the key is absent or holds another type; for example, an Integer read
     * as String gives the default.
     */
    public <T> T getCache(String key, Class<T> type, T defaultValue) {
        var value = cache.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    /**
     * A null value removes the key, because ConcurrentHashMap does not accept null values.
     */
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

    /**
     * A null store means loading failed; otherwise the store's own isComplete decides between
     * COMPLETE and INCOMPLETE.
     */
    public Validity getValidity() {
        if (store == null) {
            return Validity.LOAD_FAILED;
        }
        return store.isComplete() ? Validity.COMPLETE : Validity.INCOMPLETE;
    }

    /**
     * Completeness is checked before validate runs, so validation only runs on a store with all
     * its required values.
     */
    public void validateOrThrow() throws Throwable {
        if (store == null) {
            throw new IllegalStateException("The connection " + name + " could not be loaded");
        }
        store.checkComplete();
        store.validate();
    }

    public DataStoreProvider getProvider() {
        return DataStoreProviders.byStore(store).orElse(null);
    }

    public enum Validity {
        LOAD_FAILED,
        INCOMPLETE,
        COMPLETE;

        /**
         * INCOMPLETE counts as usable too; only a store that failed to load is not.
         */
        public boolean isUsable() {
            return this != LOAD_FAILED;
        }
    }

    @Override
    public String toString() {
        return name + " (" + uuid + ")";
    }
}
