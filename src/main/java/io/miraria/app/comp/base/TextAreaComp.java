/*
 * Builds a text area that edits a string property through a private copy, currentValue. Edits in
 * the area go into currentValue. A non-lazy area writes every change on to the outer property,
 * while a lazy area writes only when it loses focus. Changes to the outer property always flow
 * back into currentValue and from there into the area's text. An emptied area is stored as null.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.platform.PlatformThread;

import java.util.Objects;
import java.util.function.Consumer;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

import lombok.Getter;

/**
 * A multi-line text area editing a string property. A lazy area only writes its value back once it loses focus.
 */
public class TextAreaComp extends RegionBuilder<TextAreaComp.Structure> {

    /**
     * Wraps the text area in an anchor pane with all four anchors at zero, so the area fills
     * whatever size the pane is given.
     */
    @Getter
    public static class Structure extends AnchorPane {

        private final TextArea textArea;

        public Structure(TextArea textArea) {
            this.textArea = textArea;
            getChildren().add(textArea);
            AnchorPane.setTopAnchor(textArea, 0.0);
            AnchorPane.setBottomAnchor(textArea, 0.0);
            AnchorPane.setLeftAnchor(textArea, 0.0);
            AnchorPane.setRightAnchor(textArea, 0.0);
            getStyleClass().add("text-area-comp");
        }

        public Structure get() {
            return this;
        }
    }

    private final Property<String> lastAppliedValue;
    private final Property<String> currentValue;
    private final boolean lazy;

    public TextAreaComp(Property<String> value) {
        this(value, false);
    }

    public TextAreaComp(Property<String> value, boolean lazy) {
        this.lastAppliedValue = value;
        // The copy starts at the outer value. When lazy is set, edits stay only here until focus
        // is lost.
        this.currentValue = new SimpleStringProperty(value.getValue());
        this.lazy = lazy;
        if (!lazy) {
            currentValue.addListener((c, o, n) -> {
                PlatformThread.runLaterIfNeeded(() -> value.setValue(n));
            });
        }
        // Registered in both modes, so an outside change to the property overwrites a lazy area's
        // pending edit.
        lastAppliedValue.addListener((c, o, n) -> currentValue.setValue(n));
    }

    /**
     * Lets callers adjust the built Structure with a consumer typed to S. The cast is unchecked,
     * so S has to match the pane this builder creates.
     */
    public <S extends Structure> Comp<Structure> applyStructure(Consumer<S> consumer) {
        return apply(s -> {
            @SuppressWarnings("unchecked")
            var cast = (S) s;
            consumer.accept(cast);
        });
    }

    @Override
    protected Structure createBase() {
        var text = new TextArea(currentValue.getValue() != null ? currentValue.getValue() : null);
        text.setPrefRowCount(5);
        text.textProperty().addListener((c, o, n) -> {
            // An emptied area stores null rather than an empty string. For example, deleting all
            // the text sets currentValue to null.
            currentValue.setValue(n != null && n.isEmpty() ? null : n);
        });
        currentValue.subscribe(n -> {
            PlatformThread.runLaterIfNeeded(() -> {
                // Equal values, and null against an empty area, are skipped. This avoids resetting
                // the text and caret when the change came from the area's own text listener.
                if (Objects.equals(text.getText(), n) || (n == null && text.getText().isEmpty())) {
                    return;
                }
                text.setText(n);
            });
        });
        if (lazy) {
            text.focusedProperty().addListener((c, o, n) -> {
                if (!n) {
                    // On focus loss the pending edit is pushed to the outer property. Its listener
                    // then sets currentValue to the same value, which changes nothing.
                    lastAppliedValue.setValue(currentValue.getValue());
                }
            });
        }
        // Tab moves the focus instead of inserting a tab character
        text.addEventFilter(KeyEvent.KEY_PRESSED, ke -> {
            // Plain or Shift+Tab is re-fired as Ctrl+Tab with the shift state kept, which the area
            // handles as focus traversal. The control check keeps this filter from catching the
            // re-fired event again.
            if (ke.getCode() == KeyCode.TAB && !ke.isControlDown()) {
                text.fireEvent(new KeyEvent(
                        KeyEvent.KEY_PRESSED, "", "", KeyCode.TAB, ke.isShiftDown(), true, false, false));
                ke.consume();
            }
        });
        return new Structure(text);
    }
}
