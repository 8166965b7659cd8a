/*
 * Describes a button before it exists: a translation key, an optional action, whether a press
 * closes the dialog, and whether it is the default button. The factories cover the common keys.
 * augment collects Button customizers, and ModalOverlay applies them after it creates the real
 * Button. loadingIndicator and disable are both built on augment.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.RegionDescriptor;
import io.miraria.app.core.AppFontSizes;
import io.miraria.app.platform.PlatformThread;

import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableValue;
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
    /**
     * null until the first augment call. Later calls chain with andThen, so customizers run in the
     * order they were registered.
     */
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
        // The returned action only ever sets the property to true and never resets it.
        return () -> prop.set(true);
    }

    public ModalButton augment(Consumer<Button> augment) {
        var previous = this.augment;
        this.augment = previous == null ? augment : previous.andThen(augment);
        return this;
    }

    /**
     * Replaces the button text with a spinning icon while the given value is true.
     */
    public ModalButton loadingIndicator(ObservableValue<Boolean> busy) {
        // The key is translated once when the button is built. While busy is true, the text is
        // cleared and the single icon node is shown; when it becomes false, the stored text comes
        // back.
        return augment(button -> {
            var synced = PlatformThread.sync(busy);
            var text = RegionDescriptor.translate(key);
            var icon = new LoadingIconComp(synced, AppFontSizes::base).build();
            synced.subscribe(b -> {
                var running = Boolean.TRUE.equals(b);
                button.setText(running ? null : text);
                button.setGraphic(running
                        ? icon
                        : null);
            });
        });
    }

    public ModalButton disable(ObservableValue<Boolean> disabled) {
        // A null value counts as not disabled.
        return augment(button -> button.disableProperty()
                .bind(PlatformThread.sync(disabled).map(d -> Boolean.TRUE.equals(d))));
    }
}
