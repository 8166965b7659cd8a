/*
 * Translates JavaFX key events into VNC key press and release updates on the given client.
 * Printable characters typed without modifiers arrive as KEY_TYPED events and are sent as a press
 * of their code point. That key stays recorded in typedKeyHeld and typedCodePoint until the next
 * unmodified KEY_RELEASED sends the matching release. Named keys (function, modifier, navigation,
 * keypad, editing) are mapped by key code to keysym constants, pressing on KEY_PRESSED and
 * releasing on other event types. With a modifier held, the event's text supplies the code point
 * instead.
 */
package io.miraria.ext.proc.vnc;

import com.shinyhut.vernacular.client.VernacularClient;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

public final class VncKeyHandler {

    private final VernacularClient client;
    /**
     * Set from the moment a typed character's press is sent until a release is sent for it; while
     * set, typedCodePoint is the key the server still sees as down.
     */
    private boolean typedKeyHeld;
    private int typedCodePoint;

    /**
     * Create a new key handler for VNC.
     */
    public VncKeyHandler(VernacularClient client) {
        this.client = client;
    }

    /**
     * Checks run in a fixed order and each branch returns, except the Shift+Shortcut+Alt+Delete
     * check, which only releases both shifts and then falls through to the DELETE mapping further
     * down. The remote side therefore gets Delete with shift up and the other held modifiers
     * unchanged.
     */
    public final void handleKeyEvent(KeyEvent event) {
        // This handler consumes modifier events itself, so passing the same modifier event in
        // twice sends it only once.
        if (event.isConsumed()) {
            return;
        }

        if (event.getEventType() == KeyEvent.KEY_TYPED) {
            // Only a single printable, non-whitespace character with no modifier takes this path.
            // Space, enter and tab come through the pressed/released mappings below, and modified
            // keys come through the event-text path.
            if (!event.isAltDown()
                    && !event.isControlDown()
                    && !event.isMetaDown()
                    && !event.isShortcutDown()
                    && event.getCode() == KeyCode.UNDEFINED
                    && !event.getCharacter().isEmpty()
                    && !Character.isWhitespace(event.getCharacter().codePointAt(0))
                    && !Character.isISOControl(event.getCharacter().codePointAt(0))) {
                var codePoint = event.getCharacter().codePointAt(0);
                // A second character typed before the first key's release first releases the
                // earlier one, so at most one typed key is held remotely. With fast overlapping
                // "a" then "b": press a, release a, press b.
                if (typedKeyHeld) {
                    sendKey(false, typedCodePoint);
                }
                typedCodePoint = codePoint;
                typedKeyHeld = true;
                sendKey(true, codePoint);
            }
            // KEY_TYPED events that fail the filter send nothing.
            return;
        }

        // Shift+Windows releases both shifts and taps left super; the context-menu variant below
        // taps right super instead.
        if (new KeyCodeCombination(KeyCode.WINDOWS, KeyCombination.SHIFT_DOWN).match(event)) {
            sendKey(false, VncKeysyms.SHIFT_RIGHT);
            sendKey(false, VncKeysyms.SHIFT_LEFT);
            sendKey(true, VncKeysyms.SUPER_LEFT);
            sendKey(false, VncKeysyms.SUPER_LEFT);
            return;
        }

        if (new KeyCodeCombination(KeyCode.CONTEXT_MENU, KeyCombination.SHIFT_DOWN).match(event)) {
            sendKey(false, VncKeysyms.SHIFT_RIGHT);
            sendKey(false, VncKeysyms.SHIFT_LEFT);
            sendKey(true, VncKeysyms.SUPER_RIGHT);
            sendKey(false, VncKeysyms.SUPER_RIGHT);
            return;
        }

        if (new KeyCodeCombination(
                        KeyCode.DELETE, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN, KeyCombination.ALT_DOWN)
                .match(event)) {
            // Macro for ctrl + alt + del
            sendKey(false, VncKeysyms.SHIFT_RIGHT);
            sendKey(false, VncKeysyms.SHIFT_LEFT);
        }

        if (event.getCode().isFunctionKey()) {
            // True only for KEY_PRESSED, so a KEY_RELEASED for the same code sends the release.
            // Function keys above F12 send nothing but still return.
            var sentPress = event.getEventType() == KeyEvent.KEY_PRESSED;
            switch (event.getCode()) {
                case F1 -> sendKey(sentPress, VncKeysyms.F1);
                case F2 -> sendKey(sentPress, VncKeysyms.F2);
                case F3 -> sendKey(sentPress, VncKeysyms.F3);
                case F4 -> sendKey(sentPress, VncKeysyms.F4);
                case F5 -> sendKey(sentPress, VncKeysyms.F5);
                case F6 -> sendKey(sentPress, VncKeysyms.F6);
                case F7 -> sendKey(sentPress, VncKeysyms.F7);
                case F8 -> sendKey(sentPress, VncKeysyms.F8);
                case F9 -> sendKey(sentPress, VncKeysyms.F9);
                case F10 -> sendKey(sentPress, VncKeysyms.F10);
                case F11 -> sendKey(sentPress, VncKeysyms.F11);
                case F12 -> sendKey(sentPress, VncKeysyms.F12);
            }
            return;
        }

        if (event.getCode().isModifierKey()) {
            var sentPress = event.getEventType() == KeyEvent.KEY_PRESSED;
            switch (event.getCode()) {
                case SHIFT -> sendKey(sentPress, VncKeysyms.SHIFT_LEFT);
                case CONTROL -> sendKey(sentPress, VncKeysyms.CONTROL_LEFT);
                case META -> sendKey(sentPress, VncKeysyms.META_LEFT);
                case ALT -> sendKey(sentPress, VncKeysyms.ALT_LEFT);
                case ALT_GRAPH -> sendKey(sentPress, VncKeysyms.ALT_RIGHT);
            }
            // Consumed after sending; modifier codes without a case here send nothing but are
            // still consumed. Navigation and other keys are not consumed.
            event.consume();
            return;
        }

        if (event.getCode().isNavigationKey()) {
            var sentPress = event.getEventType() == KeyEvent.KEY_PRESSED;
            switch (event.getCode()) {
                case UP -> sendKey(sentPress, VncKeysyms.UP);
                case KP_UP -> sendKey(sentPress, VncKeysyms.KP_UP);
                case DOWN -> sendKey(sentPress, VncKeysyms.DOWN);
                case KP_DOWN -> sendKey(sentPress, VncKeysyms.KP_DOWN);
                case LEFT -> sendKey(sentPress, VncKeysyms.LEFT);
                case KP_LEFT -> sendKey(sentPress, VncKeysyms.KP_LEFT);
                case RIGHT -> sendKey(sentPress, VncKeysyms.RIGHT);
                case KP_RIGHT -> sendKey(sentPress, VncKeysyms.KP_RIGHT);
                case PAGE_UP -> sendKey(sentPress, VncKeysyms.PAGE_UP);
                case PAGE_DOWN -> sendKey(sentPress, VncKeysyms.PAGE_DOWN);
                case HOME -> sendKey(sentPress, VncKeysyms.HOME);
                case END -> sendKey(sentPress, VncKeysyms.END);
                case TRACK_NEXT -> sendKey(sentPress, VncKeysyms.NEXT_TRACK);
                case TRACK_PREV -> sendKey(sentPress, VncKeysyms.PREV_TRACK);
                case BEGIN -> sendKey(sentPress, VncKeysyms.BEGIN);
            }
            return;
        }

        {
            var sentPress = event.getEventType() == KeyEvent.KEY_PRESSED;
            // Cleared only by the default case, so unmapped codes continue to the text-based paths
            // below instead of returning.
            var handled = true;

            switch (event.getCode()) {
                case NUMPAD0 -> sendKey(sentPress, VncKeysyms.KP_0);
                case NUMPAD1 -> sendKey(sentPress, VncKeysyms.KP_1);
                case NUMPAD2 -> sendKey(sentPress, VncKeysyms.KP_2);
                case NUMPAD3 -> sendKey(sentPress, VncKeysyms.KP_3);
                case NUMPAD4 -> sendKey(sentPress, VncKeysyms.KP_4);
                case NUMPAD5 -> sendKey(sentPress, VncKeysyms.KP_5);
                case NUMPAD6 -> sendKey(sentPress, VncKeysyms.KP_6);
                case NUMPAD7 -> sendKey(sentPress, VncKeysyms.KP_7);
                case NUMPAD8 -> sendKey(sentPress, VncKeysyms.KP_8);
                case NUMPAD9 -> sendKey(sentPress, VncKeysyms.KP_9);
                case SPACE -> sendKey(sentPress, VncKeysyms.SPACE);
                case ENTER -> sendKey(sentPress, VncKeysyms.RETURN);
                case ESCAPE -> sendKey(sentPress, VncKeysyms.ESCAPE);
                case TAB -> sendKey(sentPress, VncKeysyms.TAB);
                case BACK_SPACE -> sendKey(sentPress, VncKeysyms.BACKSPACE);
                case DELETE -> sendKey(sentPress, VncKeysyms.DELETE);
                case CAPS -> sendKey(sentPress, VncKeysyms.CAPS_LOCK);
                case CHANNEL_DOWN -> sendKey(sentPress, VncKeysyms.CHANNEL_DOWN_KEY);
                case CLEAR -> sendKey(sentPress, VncKeysyms.CLEAR);
                case CANCEL -> sendKey(sentPress, VncKeysyms.CANCEL);
                case HELP -> sendKey(sentPress, VncKeysyms.HELP);
                case FIND -> sendKey(sentPress, VncKeysyms.FIND);
                case INSERT -> sendKey(sentPress, VncKeysyms.INSERT);
                case AGAIN -> sendKey(sentPress, VncKeysyms.AGAIN);
                case UNDO -> sendKey(sentPress, VncKeysyms.UNDO);
                case NUM_LOCK -> sendKey(sentPress, VncKeysyms.NUM_LOCK);
                case MODECHANGE -> sendKey(sentPress, VncKeysyms.MODE_SWITCH);
                case PAUSE -> sendKey(sentPress, VncKeysyms.PAUSE);
                case PRINTSCREEN -> sendKey(sentPress, VncKeysyms.PRINT_SCREEN);
                case STOP -> sendKey(sentPress, VncKeysyms.STOP);
                case SCROLL_LOCK -> sendKey(sentPress, VncKeysyms.SCROLL_LOCK);
                default -> handled = false;
            }
            if (handled) {
                return;
            }
        }

        // With a modifier held, the filter above drops the KEY_TYPED event, so the character comes
        // from the event text on both press and release. For example, Ctrl+C with text "c" presses
        // and later releases that code point; an empty text sends nothing.
        if (event.isShortcutDown() || event.isControlDown() || event.isAltDown() || event.isMetaDown()) {
            if (!event.getText().isEmpty()) {
                int codePoint = event.getText().codePointAt(0);
                sendKey(event.getEventType() == KeyEvent.KEY_PRESSED, codePoint);
            }
            return;
        }

        // Unmodified KEY_PRESSED events that reach this point send nothing, because their press
        // came from KEY_TYPED. Any such release ends the held typed key, whichever key was
        // released. Only when none is held does it release the event text's code point.
        if (event.getEventType() == KeyEvent.KEY_RELEASED) {
            if (typedKeyHeld) {
                typedKeyHeld = false;
                sendKey(false, typedCodePoint);
            } else if (!event.getText().isEmpty()) {
                int codePoint = event.getText().codePointAt(0);
                sendKey(false, codePoint);
            }
            return;
        }
    }

    /**
     * Synchronized so key updates from concurrent callers reach the client one at a time.
     */
    private synchronized void sendKey(boolean pressed, int keysym) {
        client.updateKey(keysym, pressed);
    }
}
