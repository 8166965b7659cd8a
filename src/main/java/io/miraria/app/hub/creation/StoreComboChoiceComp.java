/*
 * Provides an editable combo box whose items are the applicable stored entries from
 * StoreViewState, each shown as text. toText turns a value into text and fromText turns typed text
 * back into a value. The selected property is kept in step with the editor text, the combo value,
 * and changes made from outside. Each direction compares first, so the updates do not bounce
 * between them. Typed text that is not the current entry's name becomes a manual host, so one of
 * the two kinds of value is always held.
 */
package io.miraria.app.hub.creation;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.Comparator;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.property.Property;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

import lombok.Value;

/**
 * An editable drop-down that takes either a stored connection of a given type or a typed address.
 *
 * @param <T> the type of the stores to choose from
 */
public class StoreComboChoiceComp<T extends DataStore> extends RegionBuilder<ComboBox<StoreComboChoiceComp.ComboValue<T>>> {

    /**
     * This may return null, in which case the entry's own name is shown.
     */
    private final Function<T, String> nameOf;
    /**
     * The entry being edited, which is excluded so it cannot choose itself.
     */
    private final DataStoreEntry self;
    private final Property<ComboValue<T>> selected;
    private final Class<?> storeClass;
    private final Predicate<DataStoreEntryRef<T>> applicableCheck;
    private final DataStoreCategory category;
    private final boolean allowPaths;

    /**
     * @param allowPaths whether a typed value may be a URL or hold a path; otherwise it must be a plain host
     */
    public StoreComboChoiceComp(
            Function<T, String> nameOf,
            DataStoreEntry self,
            Property<ComboValue<T>> selected,
            Class<?> storeClass,
            Predicate<DataStoreEntryRef<T>> applicableCheck,
            DataStoreCategory category,
            boolean allowPaths) {
        this.nameOf = nameOf;
        this.self = self;
        this.selected = selected;
        this.storeClass = storeClass;
        this.applicableCheck = applicableCheck;
        this.category = category;
        this.allowPaths = allowPaths;
    }

    private boolean isApplicable(DataStoreEntry e) {
        // Excluded are the entry itself, unusable entries and stores of the wrong type; the
        // category filter applies only while a view state exists, and the extra check only when
        // one is given.
        if (e.equals(self) || !e.getValidity().isUsable() || !storeClass.isInstance(e.getStore())) {
            return false;
        }

        var state = StoreViewState.get();
        if (state != null && !state.isInCategory(e, category)) {
            return false;
        }

        return applicableCheck == null || applicableCheck.test(e.ref());
    }

    private String toText(ComboValue<T> value) {
        if (value == null) {
            return "";
        }
        if (value.getRef() != null) {
            var name = nameOf.apply(value.getRef().getStore());
            return name != null ? name : value.getRef().get().getName();
        }
        return value.getManualHost() != null ? value.getManualHost() : "";
    }

    /**
     * Blank text gives null. Text equal to the current entry's display text keeps that entry.
     * Other text becomes a manual host, even another stored entry's name. Without allowPaths, text
     * containing a slash or a space gives null; for example "db1/x" is refused and "db1" becomes a
     * host.
     */
    private ComboValue<T> fromText(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }

        var typed = text.strip();
        var stored = selected.getValue();
        if (stored != null && stored.getRef() != null && typed.equals(toText(stored))) {
            return stored;
        }

        if (!allowPaths && (typed.contains("/") || typed.contains(" "))) {
            return null;
        }

        return ComboValue.of(typed, null);
    }

    @Override
    protected ComboBox<ComboValue<T>> createBase() {
        var combo = new ComboBox<ComboValue<T>>();
        combo.setEditable(true);
        combo.getStyleClass().add("store-combo-choice-comp");
        combo.setConverter(new StringConverter<>() {
            @Override
            public String toString(ComboValue<T> value) {
                return toText(value);
            }

            @Override
            public ComboValue<T> fromString(String string) {
                return fromText(string);
            }
        });

        // Items are rebuilt each time the popup opens, so newly added entries appear; they are
        // sorted by display text, ignoring case. Without a view state, the items stay as they are.
        Runnable refresh = () -> {
            var state = StoreViewState.get();
            if (state == null) {
                return;
            }

            var items = state.getAllEntries().stream()
                    .filter(this::isApplicable)
                    .map(e -> ComboValue.<T>of(null, e.ref()))
                    .sorted(Comparator.comparing(this::toText, String.CASE_INSENSITIVE_ORDER))
                    .toList();
            combo.getItems().setAll(items);
        };
        refresh.run();
        combo.setOnShowing(e -> refresh.run());
        // Every edit updates selected, setting it to null while the text is blank or refused.
        combo.getEditor().textProperty().addListener((obs, o, n) -> {
            var value = fromText(n);
            if (!Objects.equals(value, selected.getValue())) {
                selected.setValue(value);
            }
        });
        combo.valueProperty().addListener((obs, o, n) -> {
            if (!Objects.equals(n, selected.getValue())) {
                selected.setValue(n);
            }
        });
        // Outside changes to selected may come from any thread and are applied to the combo on the
        // UI thread.
        selected.addListener((obs, o, n) -> PlatformThread.runLaterIfNeeded(() -> {
            if (!Objects.equals(n, combo.getValue())) {
                combo.setValue(n);
            }
        }));
        // The combo starts from the current selection.
        combo.setValue(selected.getValue());
        return combo;
    }

    /**
     * A chosen connection or a typed address; one of the two is set.
     */
    @Value
    public static class ComboValue<T extends DataStore> {

        String manualHost;
        DataStoreEntryRef<T> ref;

        public static <T extends DataStore> ComboValue<T> of(String manualHost, DataStoreEntryRef<T> ref) {
            if (manualHost == null && ref == null) {
                return null;
            }
            return new ComboValue<>(ref == null ? manualHost : null, ref);
        }
    }
}
