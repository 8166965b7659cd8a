/*
 * Test helpers that drive JavaFX dialogs. Each access to a window or control runs on the platform
 * thread through runLaterIfNeededBlocking, while polling sleeps on the caller's thread. await
 * finds a showing stage by title, and type and press fill its fields and fire its buttons. login
 * chains these over successive Login dialogs, and restart re-initialises storage on its own thread
 * while login answers the dialogs it shows. base64 and holdsSecret check whether a store's JSON
 * carries a secret.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.platform.PlatformThread;
import io.miraria.app.storage.DataStorage;
import io.miraria.core.JacksonMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Drives the vault's dialogs as a person would: waits for a dialog by its title, types into its fields and presses
 * its buttons.
 */
public final class VaultDialogs {

    private VaultDialogs() {}

    /**
     * Polls up to 600 times at 100 ms, about a minute, for a showing stage with exactly this title
     * that is not notThis. notThis lets a caller skip a dialog it already answered that may still
     * be showing under the same title. On timeout the error lists the titles of the stages that
     * are showing.
     */
    public static Stage await(String title, Stage notThis) throws InterruptedException {
        // The AtomicReference carries the result out of the lambda run on the platform thread.
        var found = new AtomicReference<Stage>();
        for (int i = 0; i < 600 && found.get() == null; i++) {
            PlatformThread.runLaterIfNeededBlocking(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w != notThis && w instanceof Stage s && title.equals(s.getTitle()))
                    .findFirst()
                    .ifPresent(w -> found.set((Stage) w)));
            if (found.get() == null) {
                Thread.sleep(100);
            }
        }
        if (found.get() == null) {
            var shown = new ArrayList<String>();
            PlatformThread.runLaterIfNeededBlocking(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w instanceof Stage)
                    .forEach(w -> shown.add(((Stage) w).getTitle())));
            throw new AssertionError("No dialog " + title + " was shown, only " + shown);
        }
        return found.get();
    }

    /**
     * Types the texts into the dialog's text and secret fields, from the top, skipping those that are disabled.
     */
    public static void type(Stage stage, String... texts) {
        PlatformThread.runLaterIfNeededBlocking(() -> {
            var fields = new ArrayList<TextField>();
            // Fields are taken in lookupAll order and disabled ones are skipped, so the texts go
            // to the editable fields only. More texts than enabled fields make fields.get fail;
            // fewer texts leave the remaining fields untouched.
            for (Node n : stage.getScene().getRoot().lookupAll(".text-field")) {
                if (n instanceof TextField f && !f.isDisabled()) {
                    fields.add(f);
                }
            }
            for (int i = 0; i < texts.length; i++) {
                fields.get(i).setText(texts[i]);
            }
        });
    }

    public static void press(Stage stage, String button) {
        // Fires the first button whose text equals the given one exactly; throws an AssertionError
        // when there is none.
        PlatformThread.runLaterIfNeededBlocking(() -> stage.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> b instanceof Button x && button.equals(x.getText()))
                .map(b -> (Button) b)
                .findFirst()
                .orElseThrow(() -> new AssertionError("No button " + button))
                .fire());
    }

    public static boolean hasButton(Stage stage, String button) {
        // Starts as false, so the result is false unless the lookup on the platform thread finds a
        // match.
        var found = new AtomicReference<Boolean>(false);
        PlatformThread.runLaterIfNeededBlocking(() -> found.set(stage.getScene().getRoot().lookupAll(".button").stream()
                .anyMatch(b -> b instanceof Button x && button.equals(x.getText()))));
        return found.get();
    }

    public static List<String> labels(Stage stage) {
        var list = new ArrayList<String>();
        // Labels with no text are added as null.
        PlatformThread.runLaterIfNeededBlocking(() -> stage.getScene().getRoot().lookupAll(".label").stream()
                .filter(l -> l instanceof Label)
                .forEach(l -> list.add(((Label) l).getText())));
        return list;
    }

    /**
     * Answers the login dialogs shown at start with the passphrases in turn and returns the dialogs.
     */
    public static List<Stage> login(String... passphrases) throws InterruptedException {
        var stages = new ArrayList<Stage>();
        Stage last = null;
        for (var passphrase : passphrases) {
            // Each passphrase waits for a Login dialog other than the one just answered. After a
            // refused passphrase, the new dialog is therefore found instead of the old one. Unlock
            // is pressed when the dialog has it, otherwise OK.
            var stage = await("Login", last);
            stages.add(stage);
            type(stage, passphrase);
            press(stage, hasButton(stage, "Unlock") ? "Unlock" : "OK");
            last = stage;
        }
        return stages;
    }

    /**
     * Reads the storage anew as a start of the program does, answering its login dialogs with the passphrases.
     */
    public static List<Stage> restart(String... passphrases) throws Exception {
        // Holds anything thrown by the re-initialisation. The re-initialisation shows the login
        // dialogs, so it runs on its own platform thread while this thread answers them.
        var failure = new AtomicReference<Throwable>();
        var start = Thread.ofPlatform().start(() -> {
            try {
                DataStorage.reset();
                DataStorage.init();
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        List<Stage> stages;
        try {
            stages = login(passphrases);
        } catch (AssertionError e) {
            if (failure.get() != null) {
                e.addSuppressed(failure.get());
            }
            throw e;
        }
        // Waits up to 60 seconds for the start to finish after the last login; a failure inside
        // the start becomes an AssertionError.
        start.join(60_000);
        if (start.isAlive()) {
            throw new AssertionError("The start did not finish after the login");
        }
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
        return stages;
    }

    public static String base64(String text) {
        // Base64 of the UTF-8 bytes; for example, "abc" gives "YWJj".
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Whether the stored connection, as it is held in memory, holds the secret.
     */
    public static boolean holdsSecret(Object store, String secret) throws Exception {
        // Serialises the store with the default Jackson mapper and searches the JSON for the
        // secret's Base64 form.
        return JacksonMapper.getDefault().writeValueAsString(store).contains(base64(secret));
    }
}
