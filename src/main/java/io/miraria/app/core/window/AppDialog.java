/*
 * Builds modal overlays with a text body and OK or Cancel buttons, and the text bodies from
 * localization keys or plain strings; confirm blocks until the overlay closes and reports the
 * choice.
 */
package io.miraria.app.core.window;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.base.MarkdownComp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.PlatformThread;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.Label;

/**
 * Simple modal dialogs: confirmations and information texts.
 */
public final class AppDialog {

    private AppDialog() {}

    public static void show(ModalOverlay overlay) {
        overlay.show();
    }

    public static void showAndWait(ModalOverlay overlay) {
        overlay.showAndWait();
    }

    public static boolean confirm(String titleKey, ObservableValue<String> content) {
        // Set only by the OK button, so Cancel or any other way of closing the overlay yields
        // false.
        var confirmed = new AtomicBoolean();
        var overlay = ModalOverlay.of(titleKey, dialogText(content).prefWidth(450));
        overlay.addButton(ModalButton.cancel());
        overlay.addButton(ModalButton.ok(() -> confirmed.set(true)));
        overlay.showAndWait();
        return confirmed.get();
    }

    public static boolean confirm(String key) {
        // The key "delete" reads "deleteTitle" for the title and "deleteContent" for the text.
        return confirm(key + "Title", AppI18n.observable(key + "Content"));
    }

    public static void information(String key) {
        var overlay = ModalOverlay.of(key + "Title", dialogTextKey(key + "Content").prefWidth(450));
        overlay.addButton(ModalButton.ok());
        // Unlike confirm, this does not wait: the call returns while the overlay is still open.
        overlay.show();
    }

    public static BaseRegionBuilder<?, ?> dialogTextKey(String key) {
        return dialogText(AppI18n.observable(key));
    }

    public static BaseRegionBuilder<?, ?> dialogText(String text) {
        // Plain strings go to the Markdown component unchanged.
        return new MarkdownComp(text, s -> s, false);
    }

    public static RegionBuilder<Label> dialogText(ObservableValue<String> text) {
        return RegionBuilder.of(() -> {
            var label = new Label();
            label.textProperty().bind(PlatformThread.sync(text));
            label.setWrapText(true);
            label.getStyleClass().add("dialog-text");
            return label;
        });
    }
}
