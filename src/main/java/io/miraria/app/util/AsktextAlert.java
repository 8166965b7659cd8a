/*
 * Asks the user for one line of text in an OK/Cancel dialog and returns it as an Optional. The
 * dialog is built inside the supplier handed to AskpassAlert.FxDialogs.showAndWait, and its
 * Optional result is passed on; a cancelled dialog, a null result and blank input all come back
 * empty.
 */
package io.miraria.app.util;

import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public final class AsktextAlert {

    private AsktextAlert() {}

    public static Optional<String> query(String prompt, String prefill) {
        var result = AskpassAlert.FxDialogs.showAndWait(() -> {
            var field = new TextField(prefill != null ? prefill : "");
            var dialog = new Dialog<String>();
            dialog.setTitle("Input");
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            var label = new Label(prompt);
            label.setWrapText(true);
            dialog.getDialogPane().setContent(new VBox(8, label, field));
            // Cancelling or closing maps to null, so only OK carries the typed text.
            dialog.setResultConverter(b -> b == ButtonType.OK ? field.getText() : null);
            dialog.setOnShown(e -> field.requestFocus());
            return dialog;
        });

        if (result == null) {
            return Optional.empty();
        }

        return result.filter(s -> !s.isBlank());
    }
}
