/*
 * A named category of connections, with an optional parent category UUID and a settings object.
 */
package io.miraria.app.storage;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

@Getter
public class DataStoreCategory extends DataStorageElement {

    public static final UUID ALL_CONNECTIONS_CATEGORY_UUID = UUID.fromString("bfb0b51a-e7a3-4ce4-8878-8d4cb5828d6c");
    public static final UUID DEFAULT_CATEGORY_UUID = UUID.fromString("97458c07-75c0-4f9d-a06e-92d8cdf67c40");

    @Setter
    private UUID parentCategory;

    @Setter
    private DataStoreCategoryConfig config;

    public DataStoreCategory(UUID uuid, String name, UUID parentCategory, DataStoreCategoryConfig config) {
        super(uuid, name);
        this.parentCategory = parentCategory;
        // A null config is replaced by an empty one, so a new category starts with every setting
        // unset rather than with a null config.
        this.config = config != null ? config : DataStoreCategoryConfig.builder().build();
    }

    public static DataStoreCategory createNew(UUID parentCategory, String name) {
        return new DataStoreCategory(UUID.randomUUID(), name, parentCategory, null);
    }
}
