/*
 * Builds a combo box with a leading null entry followed by the given dialects, kept in two-way
 * sync with the selected property. The null entry reads as a default or as all dialects, depending
 * on the chosen null handling.
 */
package io.miraria.app.ext;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.core.AppI18n;
import io.miraria.app.process.ShellDialect;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

/**
 * A drop-down to choose one of the given shell dialects.
 */
public class ShellDialectChoiceComp extends RegionBuilder<ComboBox<ShellDialect>> {

    private final List<ShellDialect> available;
    private final Property<ShellDialect> selected;
    private final NullHandling nullHandling;

    public ShellDialectChoiceComp(List<ShellDialect> available, Property<ShellDialect> selected, NullHandling nullHandling) {
        this.available = available;
        this.selected = selected;
        this.nullHandling = nullHandling;
    }

    public static String getImageName(ShellDialect dialect) {
        return ShellDialectIcons.getImageName(dialect);
    }

    @Override
    protected ComboBox<ShellDialect> createBase() {
        var items = new ArrayList<ShellDialect>();
        // Null always comes first, so the default or all choice is offered even when available is
        // empty.
        items.add(null);
        items.addAll(available);

        var combo = new ComboBox<ShellDialect>();
        combo.getItems().setAll(items);
        combo.setConverter(new StringConverter<>() {
            @Override
            public String toString(ShellDialect d) {
                if (d == null) {
                    // An exhaustive switch expression over the enum, so adding a NullHandling
                    // constant fails to compile until it is handled here.
                    return switch (nullHandling) {
                        case NULL_IS_DEFAULT -> "Default";
                        case NULL_IS_ALL -> AppI18n.get("allShellDialects");
                    };
                }
                return d.getDisplayName();
            }

            @Override
            public ShellDialect fromString(String string) {
                // Only an editable combo box parses typed text, and this one is never made
                // editable.
                throw new UnsupportedOperationException();
            }
        });
        combo.setValue(selected.getValue());
        combo.valueProperty().addListener((obs, o, n) -> selected.setValue(n));
        // Each listener sets the other side; the loop stops because setting an equal value fires
        // no change event.
        selected.addListener((obs, o, n) -> combo.setValue(n));
        combo.getStyleClass().add("shell-dialect-choice-comp");
        return combo;
    }

    public enum NullHandling {
        NULL_IS_DEFAULT,
        NULL_IS_ALL
    }
}
