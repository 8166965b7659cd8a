package io.miraria.app.comp.base;

import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.Button;

import lombok.Getter;

/**
 * A button in the button bar of a modal overlay. The text is given as a translation key.
 */
@Getter
public class ModalButton {

    private final String key;
    private final Runnable action;
    private final boolean close;
    private final boolean defaultButton;
    private Consumer<Button> augment;

    public ModalButton(String key, Runnable action, boolean close, boolean defaultButton) {
        this.key = key;
        this.action = action;
        this.close = close;
        this.defaultButton = defaultButton;
    }

    public static ModalButton ok(Runnable action) {
        return new ModalButton("ok", action, true, true);
    }

    public static ModalButton ok() {
        return new ModalButton("ok", null, true, true);
    }

    public static ModalButton cancel() {
        return new ModalButton("cancel", null, true, false);
    }

    public static ModalButton cancel(Runnable action) {
        return new ModalButton("cancel", action, true, false);
    }

    public static ModalButton quit() {
        return new ModalButton("quit", null, true, false);
    }

    public static ModalButton done() {
        return new ModalButton("done", null, true, true);
    }

    public static Runnable toggle(BooleanProperty prop) {
        return () -> prop.set(true);
    }

    public ModalButton augment(Consumer<Button> augment) {
        var previous = this.augment;
        this.augment = previous == null ? augment : previous.andThen(augment);
        return this;
    }
}
