/*
 * Places plain text, or the text of a secret value, on the system clipboard. The clipboard work
 * runs through PlatformThread.runLaterIfNeeded, and passwords get an extra hint format next to the
 * text.
 */
package io.miraria.app.platform;

import io.miraria.core.SecretValue;

import java.util.Map;

import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;

/**
 * Puts text on the system clipboard.
 */
public final class ClipboardHelper {

    /**
     * Marks clipboard content as sensitive so that clipboard managers don't keep it in their history.
     */
    private static final DataFormat CONCEALED = createFormat("x-kde-passwordManagerHint");

    private ClipboardHelper() {}

    /**
     * Reuses a DataFormat already registered for the id, because JavaFX throws when a second
     * DataFormat is constructed with a MIME type that already exists.
     */
    private static DataFormat createFormat(String id) {
        var existing = DataFormat.lookupMimeType(id);
        return existing != null ? existing : new DataFormat(id);
    }

    public static void copyText(String s) {
        if (s == null) {
            return;
        }

        PlatformThread.runLaterIfNeeded(() -> {
            var clipboard = Clipboard.getSystemClipboard();
            clipboard.setContent(Map.of(DataFormat.PLAIN_TEXT, s));
        });
    }

    public static void copyPassword(SecretValue pass) {
        if (pass == null) {
            return;
        }

        // The secret is read on the calling thread, and only the resulting text is captured for
        // the deferred clipboard call.
        var text = pass.getSecretValue();
        PlatformThread.runLaterIfNeeded(() -> {
            var clipboard = Clipboard.getSystemClipboard();
            clipboard.setContent(Map.of(DataFormat.PLAIN_TEXT, text, CONCEALED, "secret"));
        });
    }
}
