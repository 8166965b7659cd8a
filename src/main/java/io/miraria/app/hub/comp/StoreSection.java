package io.miraria.app.hub.comp;

import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Getter;

/**
 * An entry of the hub list together with the sections of its children.
 */
@Getter
public final class StoreSection {

    private final DataStoreEntry entry;
    private final int depth;
    private final StoreEntryWrapper wrapper;
    private final ObservableList<StoreSection> children = FXCollections.observableArrayList();

    public StoreSection(DataStoreEntry entry, int depth) {
        this.entry = entry;
        this.depth = depth;
        this.wrapper = new StoreEntryWrapper(entry);
    }

    public static StoreSection of(DataStoreEntry entry, int depth) {
        var section = new StoreSection(entry, depth);
        // Children stand under the entry their provider names as display parent, for example a container under its
        // compose project
        for (var child : DataStorage.get().getStoreEntries()) {
            if (!child.equals(entry) && DataStorage.get().getDefaultDisplayParent(child).filter(entry::equals).isPresent()) {
                section.children.add(of(child, depth + 1));
            }
        }
        var provider = entry.getProvider();
        var comparator = provider != null ? provider.getComparator() : null;
        if (comparator != null) {
            section.children.sort(comparator);
        }
        return section;
    }

    public List<StoreSection> getAllChildren() {
        return List.copyOf(children);
    }
}
