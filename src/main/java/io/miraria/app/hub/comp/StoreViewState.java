/*
 * Holds the hub's single view state, created by init and dropped by reset. It keeps allEntries, a
 * copy of the storage's entries applied on the UI thread, and a counter that goes up with each
 * applied refresh. It also holds three catch-all categories that match every entry. Callers must
 * allow get to return null before init or after reset.
 */
package io.miraria.app.hub.comp;

import io.miraria.app.platform.PlatformThread;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;
import java.util.UUID;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Getter;

/**
 * The state of the hub's connection list: the entries shown and the category they are grouped by.
 */
@Getter
public final class StoreViewState {

    /**
     * These fixed identifiers mark the catch-all categories that isInCategory treats as matching
     * everything.
     */
    private static final UUID ALL_SCRIPTS_CATEGORY_UUID = UUID.fromString("19024cf9-d192-41a9-88a6-a22694cf716a");
    private static final UUID ALL_IDENTITIES_CATEGORY_UUID = UUID.fromString("23a5565d-b8c7-4c24-8c5b-e4a5a8e1d0f4");

    /**
     * This is null until init and again after reset.
     */
    private static StoreViewState INSTANCE;

    private final ObservableList<DataStoreEntry> allEntries = FXCollections.observableArrayList();
    private final IntegerProperty updateCounter = new SimpleIntegerProperty();
    private final DataStoreCategory allConnectionsCategory =
            new DataStoreCategory(DataStoreCategory.ALL_CONNECTIONS_CATEGORY_UUID, "All connections", null, null);
    private final DataStoreCategory allScriptsCategory =
            new DataStoreCategory(ALL_SCRIPTS_CATEGORY_UUID, "All scripts", null, null);
    private final DataStoreCategory allIdentitiesCategory =
            new DataStoreCategory(ALL_IDENTITIES_CATEGORY_UUID, "All identities", null, null);
    /**
     * This is set once the first refresh is requested; the refresh itself may still be pending on
     * the UI thread, so allEntries can be empty here.
     */
    private volatile boolean initialized;

    private StoreViewState() {}

    public static StoreViewState get() {
        return INSTANCE;
    }

    /**
     * Synchronized, so concurrent calls create only one instance; later calls return without
     * effect.
     */
    public static synchronized void init() {
        if (INSTANCE != null) {
            return;
        }

        var state = new StoreViewState();
        state.triggerStoreListUpdate();
        state.initialized = true;
        INSTANCE = state;
    }

    public static synchronized void reset() {
        INSTANCE = null;
    }

    public boolean isInCategory(DataStoreEntry entry, DataStoreCategory category) {
        // A null category or any of the three catch-all categories matches every entry; any other
        // category matches only an entry with exactly that category uuid.
        if (category == null
                || category.getUuid().equals(DataStoreCategory.ALL_CONNECTIONS_CATEGORY_UUID)
                || category.getUuid().equals(ALL_SCRIPTS_CATEGORY_UUID)
                || category.getUuid().equals(ALL_IDENTITIES_CATEGORY_UUID)) {
            return true;
        }

        return category.getUuid().equals(entry.getCategoryUuid());
    }

    /**
     * Brings the entries of a category into view; the hub lists all entries, so it is refreshed.
     */
    public void selectCategoryIntoViewIfNeeded(DataStoreCategory category) {
        // The category is ignored; the whole list is refreshed.
        triggerStoreListUpdate();
    }

    public synchronized void triggerStoreListUpdate() {
        var storage = DataStorage.get();
        // Without storage the list becomes empty instead of keeping stale entries.
        var entries = storage != null ? storage.getStoreEntries() : List.<DataStoreEntry>of();
        // The list is read by the window, so it changes on its thread only
        PlatformThread.runLaterIfNeeded(() -> {
            allEntries.setAll(entries);
            // The counter goes up once per applied refresh; for example, after init plus one more
            // refresh it reads 2.
            updateCounter.set(updateCounter.get() + 1);
        });
    }
}
