/*
 * Asks the user for a secret in a modal JavaFX password dialog and maps the outcome to a query
 * result. queryRaw passes a dialog factory to FxDialogs.showAndWait, which shows the dialog on the
 * FX thread and blocks the caller until it closes. No dialog shown gives RETRIEVAL_FAILURE, a
 * cancel gives CANCELLED, and OK gives the typed characters with NORMAL.
 */
package io.miraria.app.util;

import io.miraria.app.secret.SecretQueryResult;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.SecretValue;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public final class AskpassAlert {

    private AskpassAlert() {}

    public static SecretQueryResult queryRaw(String prompt, SecretValue prefill, boolean alwaysOnTop) {
        // The dialog is built inside the factory, so every control is created on the thread that
        // shows it.
        var result = FxDialogs.showAndWait(() -> {
            var field = new PasswordField();
            if (prefill != null) {
                field.setText(prefill.getSecretValue());
            }

            var dialog = new Dialog<char[]>();
            dialog.setTitle("Authentication");
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            var label = new Label(prompt);
            label.setWrapText(true);
            dialog.getDialogPane().setContent(new VBox(8, label, field));
            // OK yields the typed characters, even an empty array; any other button yields null,
            // which showAndWait reports as an empty optional and so as a cancel.
            dialog.setResultConverter(b -> b == ButtonType.OK ? field.getText().toCharArray() : null);
            // The dialog's window is available once shown, so always-on-top and focus are set in
            // this handler.
            dialog.setOnShown(e -> {
                if (dialog.getDialogPane().getScene().getWindow() instanceof Stage stage) {
                    stage.setAlwaysOnTop(alwaysOnTop);
                }
                field.requestFocus();
            });
            return dialog;
        });

        if (result == null) {
            return new SecretQueryResult(null, SecretQueryState.RETRIEVAL_FAILURE);
        }

        return result.map(chars -> new SecretQueryResult(InPlaceSecretValue.of(chars), SecretQueryState.NORMAL))
                .orElseGet(() -> new SecretQueryResult(null, SecretQueryState.CANCELLED));
    }

    static final class FxDialogs {

        private FxDialogs() {}

        interface DialogFactory<T> {
            Dialog<T> create();
        }

        /**
         * Returns null when no dialog can be shown, an empty optional when the user cancelled.
         */
        static <T> Optional<T> showAndWait(DialogFactory<T> factory) {
            // On the FX thread the dialog is shown directly; JavaFX's showAndWait then runs a
            // nested event loop instead of blocking that thread.
            if (Platform.isFxApplicationThread()) {
                return factory.create().showAndWait();
            }

            var future = new CompletableFuture<Optional<T>>();
            try {
                // Errors while building or showing the dialog are carried back through the future,
                // so the waiting thread is not left blocked.
                Platform.runLater(() -> {
                    try {
                        future.complete(factory.create().showAndWait());
                    } catch (Throwable t) {
                        future.completeExceptionally(t);
                    }
                });
            } catch (IllegalStateException e) {
                // The toolkit is not running, for example in daemon mode without a window
                return null;
            }

            try {
                return future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return Optional.empty();
            } catch (ExecutionException e) {
                // Failures from the FX thread reach the caller as an IllegalStateException holding
                // the original cause.
                throw new IllegalStateException(e.getCause());
            }
        }
    }
}
