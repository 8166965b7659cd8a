/*
 * Builds a text field that edits a string property through a private copy, currentValue. Typing
 * updates currentValue. A non-lazy field forwards every change to the outer property, while a lazy
 * field forwards only on focus loss or Enter. Outside changes to the property always reach
 * currentValue and then the field's text. An empty field is stored as null.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.platform.PlatformThread;

import java.util.Objects;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * A text field editing a string property. A lazy field only writes its value back once it loses focus
 * or enter is pressed.
 */
public class TextFieldComp extends RegionBuilder<TextField> {

    private final Property<String> lastAppliedValue;
    private final Property<String> currentValue;
    private final boolean lazy;

    public TextFieldComp(Property<String> value) {
        this(value, false);
    }

    public TextFieldComp(Property<String> value, boolean lazy) {
        this.lastAppliedValue = value;
        // Holds edits that a lazy field hasn't applied yet, starting at the outer value.
        this.currentValue = new SimpleStringProperty(value.getValue());
        this.lazy = lazy;
        if (!lazy) {
            currentValue.addListener((c, o, n) -> {
                PlatformThread.runLaterIfNeeded(() -> {
                    value.setValue(n);
                });
            });
        }
        // Listens in both modes, so an outside change replaces any pending lazy edit.
        lastAppliedValue.addListener((c, o, n) -> {
            currentValue.setValue(n);
        });
    }

    @Override
    protected TextField createBase() {
        var text = new TextField(currentValue.getValue() != null ? currentValue.getValue() : null);
        text.textProperty().addListener((c, o, n) -> {
            // Emptying the field stores null, not an empty string.
            currentValue.setValue(n != null && n.isEmpty() ? null : n);
        });
        currentValue.subscribe(n -> {
            PlatformThread.runLaterIfNeeded(() -> {
                // Don't reset the caret while the user is typing
                if (Objects.equals(text.getText(), n) || (n == null && text.getText().isEmpty())) {
                    return;
                }
                text.setText(n);
            });
        });
        if (lazy) {
            text.focusedProperty().addListener((c, o, n) -> {
                // Only the loss of focus, a new value of false, applies the edit.
                if (!n) {
                    lastAppliedValue.setValue(currentValue.getValue());
                }
            });
            text.addEventHandler(KeyEvent.KEY_PRESSED, ke -> {
                // Enter applies the edit without leaving the field. A later focus loss sets the
                // same value again, which changes nothing.
                if (ke.getCode() == KeyCode.ENTER) {
                    lastAppliedValue.setValue(currentValue.getValue());
                }
            });
        }
        return text;
    }
}
