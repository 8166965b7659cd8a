/*
 * Builds an editable Integer ComboBox that is kept in step with a value property in both
 * directions, with an empty choice first when includeNone is set.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.platform.PlatformThread;

import java.util.List;

import javafx.beans.property.Property;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

/**
 * An editable drop-down of whole numbers: one of the common values or any other that is typed in.
 */
public class IntComboFieldComp extends RegionBuilder<ComboBox<Integer>> {

    private final Property<Integer> value;
    private final List<Integer> predefined;
    private final boolean includeNone;

    public IntComboFieldComp(Property<Integer> value, List<Integer> predefined, boolean includeNone) {
        this.value = value;
        this.predefined = predefined;
        this.includeNone = includeNone;
    }

    @Override
    protected ComboBox<Integer> createBase() {
        var cb = new ComboBox<Integer>();
        cb.setEditable(true);
        if (includeNone) {
            cb.getItems().add(null);
        }
        cb.getItems().addAll(predefined);
        cb.setConverter(new StringConverter<>() {
            @Override
            public String toString(Integer object) {
                // Null shows as empty text, which matches the optional null item.
                return object != null ? object.toString() : "";
            }

            @Override
            public Integer fromString(String string) {
                try {
                    // Blank text gives null, and other text is stripped first, so " 42 " gives 42.
                    // Text that is not an int, such as "abc" or a number past Integer.MAX_VALUE,
                    // keeps the property's current value.
                    return string == null || string.isBlank() ? null : Integer.parseInt(string.strip());
                } catch (NumberFormatException e) {
                    return value.getValue();
                }
            }
        });
        cb.setValue(value.getValue());
        // Equal values fire no change event, so the two listeners stop after one round.
        cb.valueProperty().addListener((c, o, n) -> value.setValue(n));
        value.addListener((c, o, n) -> PlatformThread.runLaterIfNeeded(() -> cb.setValue(n)));
        cb.getStyleClass().add("int-combo-field-comp");
        return cb;
    }
}
