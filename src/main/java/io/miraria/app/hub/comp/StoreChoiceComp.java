/*
 * Builds a combo box of stored entries of one store class, filtered by usability, the view's
 * category and an optional check, and sorted by name. The list is rebuilt when the popup opens and
 * whenever the view state's update counter changes. The combo's value and the given property are
 * kept in step both ways.
 */
package io.miraria.app.hub.comp;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.Comparator;
import java.util.function.Predicate;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

/**
 * A drop-down to choose a stored connection of a given store type.
 *
 * @param <T> the type of the stores to choose from
 */
public class StoreChoiceComp<T extends DataStore> extends RegionBuilder<ComboBox<DataStoreEntryRef<T>>> {

    /**
     * Entry excluded from the choices; null excludes nothing.
     */
    private final DataStoreEntry self;
    private final Property<DataStoreEntryRef<T>> selected;
    private final Class<?> storeClass;
    /**
     * Extra filter on each candidate's reference; null accepts all.
     */
    private final Predicate<DataStoreEntryRef<T>> applicableCheck;
    /**
     * Only entries in this category of the view state are offered.
     */
    private final DataStoreCategory initialCategory;
    private final ObservableValue<String> prompt;

    public StoreChoiceComp(
            DataStoreEntry self,
            Property<DataStoreEntryRef<T>> selected,
            Class<?> storeClass,
            Predicate<DataStoreEntryRef<T>> applicableCheck,
            DataStoreCategory initialCategory) {
        this(self, selected, storeClass, applicableCheck, initialCategory, null);
    }

    public StoreChoiceComp(
            DataStoreEntry self,
            Property<DataStoreEntryRef<T>> selected,
            Class<?> storeClass,
            Predicate<DataStoreEntryRef<T>> applicableCheck,
            DataStoreCategory initialCategory,
            DataStoreCreationCategory creationCategory) {
        this.self = self;
        this.selected = selected;
        this.storeClass = storeClass;
        this.applicableCheck = applicableCheck;
        this.initialCategory = initialCategory;
        // Derived from the enum constant's name: a constant named REMOTE_HOST would give "Choose a
        // remote host connection". Without a creation category, no prompt is bound.
        this.prompt = creationCategory != null
                ? new SimpleStringProperty(
                        "Choose a " + creationCategory.name().toLowerCase().replace('_', ' ') + " connection")
                : null;
    }

    public static StoreChoiceComp<ShellStore> host(
            Property<DataStoreEntryRef<ShellStore>> selected, DataStoreCategory category) {
        // No self entry and no extra filter, so every usable shell store in the category is
        // offered.
        return new StoreChoiceComp<>(null, selected, ShellStore.class, null, category);
    }

    public static <T extends DataStore> StoreChoiceComp<T> other(
            Property<DataStoreEntryRef<T>> selected,
            Class<T> clazz,
            Predicate<DataStoreEntryRef<T>> filter,
            DataStoreCategory category) {
        return new StoreChoiceComp<>(null, selected, clazz, filter, category);
    }

    protected String toName(DataStoreEntry entry) {
        // Null maps to an empty name, as the converter also gives for a null value.
        if (entry == null) {
            return "";
        }

        return entry.getName();
    }

    private boolean isApplicable(DataStoreEntry e) {
        // The checks on the entry itself come first; the view's category and the custom filter run
        // only for usable entries of the right class.
        if (e.equals(self) || !e.getValidity().isUsable() || !storeClass.isInstance(e.getStore())) {
            return false;
        }

        var state = StoreViewState.get();
        // Without a view state, the category filter is skipped.
        if (state != null && !state.isInCategory(e, initialCategory)) {
            return false;
        }

        return applicableCheck == null || applicableCheck.test(e.ref());
    }

    @Override
    protected ComboBox<DataStoreEntryRef<T>> createBase() {
        var combo = new ComboBox<DataStoreEntryRef<T>>();
        combo.getStyleClass().add("store-choice-comp");
        combo.setConverter(new StringConverter<>() {
            @Override
            public String toString(DataStoreEntryRef<T> ref) {
                return ref != null ? toName(ref.get()) : "";
            }

            @Override
            public DataStoreEntryRef<T> fromString(String string) {
                // The text cannot be turned back into an entry.
                throw new UnsupportedOperationException();
            }
        });
        if (prompt != null) {
            combo.promptTextProperty().bind(PlatformThread.sync(prompt));
        }

        Runnable refresh = () -> {
            var state = StoreViewState.get();
            if (state == null) {
                // Without a view state, the list stays as it is.
                return;
            }

            var items = state.getAllEntries().stream()
                    .filter(this::isApplicable)
                    .sorted(Comparator.comparing(this::toName, String.CASE_INSENSITIVE_ORDER))
                    .map(e -> e.<T>ref())
                    .toList();
            combo.getItems().setAll(items);
            // Reselects the bound value after the items are replaced.
            combo.setValue(selected.getValue());
        };
        refresh.run();
        // What applies can depend on the other values of a dialog, so the list is made anew when it opens
        combo.setOnShowing(e -> refresh.run());
        var state = StoreViewState.get();
        if (state != null) {
            // Counter changes may come from any thread, so the rebuild is moved onto the platform
            // thread.
            ChangeListener<Object> updateListener = (obs, o, n) -> PlatformThread.runLaterIfNeeded(refresh);
            // The weak listener holds its target weakly; storing it in the combo's properties
            // keeps it alive as long as the combo.
            combo.getProperties().put(StoreChoiceComp.class, updateListener);
            state.getUpdateCounter().addListener(new WeakChangeListener<>(updateListener));
        }

        // User choices flow into the property; property changes flow back through the platform
        // thread.
        combo.valueProperty().addListener((obs, o, n) -> selected.setValue(n));
        selected.addListener((obs, o, n) -> PlatformThread.runLaterIfNeeded(() -> combo.setValue(n)));
        // Sets the initial value once both listeners are in place.
        combo.setValue(selected.getValue());
        return combo;
    }
}
