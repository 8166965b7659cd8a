/*
 * Builds a ComboBox that is kept in step with a value property in both directions. Each time the
 * range changes, the items and labels are rebuilt from a copy of the map, and the combo is reset
 * to the property's current value. The property holds only a weak listener, while the combo keeps
 * the strong one among its own properties, so this listener does not keep the combo reachable from
 * the property.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.util.Translatable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

/**
 * A drop-down to pick one of several values, each shown with its own label.
 */
public class ChoiceComp<T> extends RegionBuilder<ComboBox<T>> {

    private final Property<T> value;
    private final ObservableValue<Map<T, ObservableValue<String>>> range;
    private final boolean includeNone;

    public ChoiceComp(Property<T> value, Map<T, ObservableValue<String>> range, boolean includeNone) {
        this(value, new SimpleObjectProperty<>(range), includeNone);
    }

    public ChoiceComp(
            Property<T> value, ObservableValue<Map<T, ObservableValue<String>>> range, boolean includeNone) {
        this.value = value;
        this.range = range;
        this.includeNone = includeNone;
    }

    public static <T extends Translatable> ChoiceComp<T> ofTranslatable(
            Property<T> value, List<T> range, boolean includeNone) {
        var map = new LinkedHashMap<T, ObservableValue<String>>();
        for (var t : range) {
            map.put(t, t.toTranslatedString());
        }
        return new ChoiceComp<>(value, map, includeNone);
    }

    @Override
    protected ComboBox<T> createBase() {
        var cb = new ComboBox<T>();
        PlatformThread.sync(range).subscribe(map -> {
            // A LinkedHashMap accepts a null key and keeps insertion order. With includeNone the
            // items start with null, labelled "-"; for range {A: "Alpha"} the items become null,
            // A.
            var copy = new LinkedHashMap<T, ObservableValue<String>>();
            if (includeNone) {
                copy.put(null, new ReadOnlyStringWrapper("-"));
            }
            if (map != null) {
                copy.putAll(map);
            }
            cb.setConverter(new StringConverter<>() {
                @Override
                public String toString(T object) {
                    // Values without a label, or whose label is null, fall back to toString, and
                    // null falls back to "-".
                    var label = copy.get(object);
                    if (label != null && label.getValue() != null) {
                        return label.getValue();
                    }
                    return object != null ? object.toString() : "-";
                }

                @Override
                public T fromString(String string) {
                    throw new UnsupportedOperationException();
                }
            });
            cb.getItems().setAll(copy.keySet());
            // Replacing the items can clear the selection, so the current property value is set
            // again afterwards.
            cb.setValue(value.getValue());
        });
        // Setting a value equal to the current one fires no change event, so this listener and the
        // one below do not keep calling each other.
        cb.valueProperty().addListener((c, o, n) -> value.setValue(n));
        ChangeListener<T> valueListener = (c, o, n) -> PlatformThread.runLaterIfNeeded(() -> cb.setValue(n));
        cb.getProperties().put("choiceValueListener", valueListener);
        value.addListener(new WeakChangeListener<>(valueListener));
        cb.setValue(value.getValue());
        cb.getStyleClass().add("choice-comp");
        return cb;
    }
}
