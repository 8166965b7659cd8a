/*
 * Translates JavaFX key events from a viewer into VNC key press and release updates sent through a
 * VernacularClient. handleKeyEvent routes each event. Printable characters typed without modifiers
 * are pressed from their KEY_TYPED event and released on the next character KEY_RELEASED. Special
 * keys are mapped from their KeyCode to KeySyms constants, with one call on press and one on
 * release. The pendingChar and pendingCodePoint fields carry that press/release pairing from one
 * event to the next, so events must arrive in the order JavaFX delivers them. Every update goes
 * through the synchronized sendKey.
 */
package io.miraria.ext.proc.vnc;

import com.shinyhut.vernacular.client.VernacularClient;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * Keeps the pending typed character between calls, so one instance follows one stream of key
 * events for one client.
 */
public final class KeyEventHandler {

    /**
     * Receives every key update this handler produces.
     */
    private final VernacularClient client;

    /**
     * Set by the KEY_TYPED press of a printable character and cleared when a character
     * KEY_RELEASED sends its release; pendingCodePoint only matters while this is true.
     */
    private boolean pendingChar;

    /**
     * Only one pending character is tracked. A second typed character before any release sends the
     * release of the first and replaces it.
     */
    private int pendingCodePoint;

    public KeyEventHandler(final VernacularClient client) {
        this.client = client;
    }

    /**
     * The first branch that matches returns, so the order below decides which mapping wins: typed
     * characters, then function keys, modifiers, navigation keys, the general key-code switch,
     * keys held with Shortcut, Control, Alt or Meta, and last the release of plain character keys.
     */
    public final void handleKeyEvent(final KeyEvent e) {
        // A consumed event sends nothing and leaves the pending state as it was.
        if (e.isConsumed()) {
            return;
        }

        if (e.getEventType() == KeyEvent.KEY_TYPED) {
            // Printable characters typed without modifiers are sent as their code point,
            // the matching release is sent on the next key release
            final KeyEvent keyEvent = e;
            // Shift is not part of this test, so shifted characters such as 'A' are still sent as
            // their code point; the Shift key itself is sent separately by the modifier branch.
            final boolean hasKeyCombination = e.isAltDown() || keyEvent.isControlDown()
                    || keyEvent.isMetaDown()
                    || keyEvent.isShortcutDown();
            // JavaFX reports KEY_TYPED events with KeyCode.UNDEFINED and puts the typed text in
            // getCharacter; an empty string sends nothing.
            if (!hasKeyCombination
                    && e.getCode() == KeyCode.UNDEFINED
                    && !e.getCharacter().isEmpty()) {
                // codePointAt joins a surrogate pair, so a character outside the basic plane is
                // sent as one supplementary code point rather than two chars.
                final int codePoint = e.getCharacter().codePointAt(0);
                // Whitespace and control characters are skipped here; Space, Enter and Tab are
                // sent instead from their KEY_PRESSED and KEY_RELEASED events by the switch
                // further down, so sending them here too would press them twice.
                if (!Character.isWhitespace(codePoint) && !Character.isISOControl(codePoint)) {
                    // Releases the earlier character first, so at most one typed character is held
                    // down through this path.
                    if (pendingChar) {
                        sendKey(false, pendingCodePoint);
                    }
                    pendingCodePoint = codePoint;
                    pendingChar = true;
                    sendKey(true, codePoint);
                }
            }
            // Every KEY_TYPED event ends here, whether or not it sent anything.
            return;
        } else {
            // Handle remaining key events

            // Shortcut+Shift+Alt+Delete
            if (new KeyCodeCombination(
                    KeyCode.DELETE,
                    KeyCombination.SHORTCUT_DOWN,
                    KeyCombination.SHIFT_DOWN,
                    KeyCombination.ALT_DOWN)
                    .match(e)) {
                // Release both shift keys
                sendKey(false, KeySyms.SHIFT_RIGHT);
                sendKey(false, KeySyms.SHIFT_LEFT);
            }
            // The Shortcut+Shift+Alt+Delete check does not return, so the event continues through
            // the mappings below and DELETE itself is still sent after the Shift releases.
            if (e.getCode().isFunctionKey()) {
                // pressed is false for KEY_RELEASED, so the same case sends both the press and the
                // release of a key.
                final boolean pressed = e.getEventType() == KeyEvent.KEY_PRESSED;
                final KeyEvent keyEvent = e;
                final KeyEventHandler handler = this;
                // Only F1 to F12 are mapped; any other function key still returns after this
                // switch and sends nothing.
                switch (keyEvent.getCode()) {
                    case F1:
                        handler.sendKey(pressed, KeySyms.F1);
                        break;
                    case F2:
                        handler.sendKey(pressed, KeySyms.F2);
                        break;
                    case F3:
                        handler.sendKey(pressed, KeySyms.F3);
                        break;
                    case F4:
                        handler.sendKey(pressed, KeySyms.F4);
                        break;
                    case F5:
                        handler.sendKey(pressed, KeySyms.F5);
                        break;
                    case F6:
                        handler.sendKey(pressed, KeySyms.F6);
                        break;
                    case F7:
                        handler.sendKey(pressed, KeySyms.F7);
                        break;
                    case F8:
                        handler.sendKey(pressed, KeySyms.F8);
                        break;
                    case F9:
                        handler.sendKey(pressed, KeySyms.F9);
                        break;
                    case F10:
                        handler.sendKey(pressed, KeySyms.F10);
                        break;
                    case F11:
                        handler.sendKey(pressed, KeySyms.F11);
                        break;
                    case F12:
                        handler.sendKey(pressed, KeySyms.F12);
                        break;
                }
                return;
            }
            if (e.getCode().isModifierKey()) {
                final boolean pressed = e.getEventType() == KeyEvent.KEY_PRESSED;
                final KeyEvent keyEvent = e;
                final KeyEventHandler handler = this;
                // Each modifier is sent as its left-side keysym, because a single KeyCode covers
                // both sides; modifier codes not listed return without sending.
                switch (keyEvent.getCode()) {
                    case SHIFT:
                        handler.sendKey(pressed, KeySyms.SHIFT_LEFT);
                        break;
                    case CONTROL:
                        handler.sendKey(pressed, KeySyms.CONTROL_LEFT);
                        break;
                    case ALT:
                        handler.sendKey(pressed, KeySyms.ALT_LEFT);
                        break;
                    case META:
                        handler.sendKey(pressed, KeySyms.META_LEFT);
                        break;
                    case ALT_GRAPH:
                        handler.sendKey(pressed, KeySyms.ALT_GRAPH);
                        break;
                }
                return;
            }
            if (e.getCode().isNavigationKey()) {
                final boolean pressed = e.getEventType() == KeyEvent.KEY_PRESSED;
                final KeyEvent keyEvent = e;
                final KeyEventHandler handler = this;
                // Keypad arrow codes map to their own KP keysyms rather than to the plain arrows;
                // navigation codes not listed return without sending.
                switch (keyEvent.getCode()) {
                    case HOME:
                        handler.sendKey(pressed, KeySyms.HOME);
                        break;
                    case END:
                        handler.sendKey(pressed, KeySyms.END);
                        break;
                    case PAGE_UP:
                        handler.sendKey(pressed, KeySyms.PAGE_UP);
                        break;
                    case PAGE_DOWN:
                        handler.sendKey(pressed, KeySyms.PAGE_DOWN);
                        break;
                    case LEFT:
                        handler.sendKey(pressed, KeySyms.LEFT);
                        break;
                    case RIGHT:
                        handler.sendKey(pressed, KeySyms.RIGHT);
                        break;
                    case UP:
                        handler.sendKey(pressed, KeySyms.UP);
                        break;
                    case DOWN:
                        handler.sendKey(pressed, KeySyms.DOWN);
                        break;
                    case BEGIN:
                        handler.sendKey(pressed, KeySyms.BEGIN);
                        break;
                    case TRACK_PREV:
                        handler.sendKey(pressed, KeySyms.TRACK_PREV);
                        break;
                    case TRACK_NEXT:
                        handler.sendKey(pressed, KeySyms.TRACK_NEXT);
                        break;
                    case KP_LEFT:
                        handler.sendKey(pressed, KeySyms.KP_LEFT);
                        break;
                    case KP_RIGHT:
                        handler.sendKey(pressed, KeySyms.KP_RIGHT);
                        break;
                    case KP_UP:
                        handler.sendKey(pressed, KeySyms.KP_UP);
                        break;
                    case KP_DOWN:
                        handler.sendKey(pressed, KeySyms.KP_DOWN);
                        break;
                }
                return;
            }
            {
                final boolean pressed = e.getEventType() == KeyEvent.KEY_PRESSED;
                // Tells whether the switch matched; unmatched codes are not returned here and fall
                // through to the modifier and character handling below.
                boolean performed = false;
                final KeyEvent keyEvent = e;
                final KeyEventHandler handler = this;
                switch (keyEvent.getCode()) {
                    case ENTER:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.RETURN);
                        break;
                    case BACK_SPACE:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.BACKSPACE);
                        break;
                    case TAB:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.TAB);
                        break;
                    case CANCEL:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.CANCEL);
                        break;
                    case ESCAPE:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.ESCAPE);
                        break;
                    case AGAIN:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.AGAIN);
                        break;
                    case UNDO:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.UNDO);
                        break;
                    case FIND:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.FIND);
                        break;
                    case STOP:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.STOP);
                        break;
                    case HELP:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.HELP);
                        break;
                    case CLEAR:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.CLEAR);
                        break;
                    case INSERT:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.INSERT);
                        break;
                    case DELETE:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.DELETE);
                        break;
                    case PRINTSCREEN:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.PRINT_SCREEN);
                        break;
                    case PAUSE:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.PAUSE);
                        break;
                    case SCROLL_LOCK:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.SCROLL_LOCK);
                        break;
                    case CAPS:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.CAPS_LOCK);
                        break;
                    case NUM_LOCK:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.NUM_LOCK);
                        break;
                    case CHANNEL_DOWN:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.CHANNEL_DOWN);
                        break;
                    case MODECHANGE:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.MODE_CHANGE);
                        break;
                    case SPACE:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.SPACE);
                        break;
                    case NUMPAD0:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.KP_0);
                        break;
                    case NUMPAD1:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.KP_1);
                        break;
                    case NUMPAD2:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.KP_2);
                        break;
                    case NUMPAD3:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.KP_3);
                        break;
                    case NUMPAD4:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.KP_4);
                        break;
                    case NUMPAD5:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.KP_5);
                        break;
                    case NUMPAD6:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.KP_6);
                        break;
                    case NUMPAD7:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.KP_7);
                        break;
                    case NUMPAD8:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.KP_8);
                        break;
                    case NUMPAD9:
                        performed = true;
                        handler.sendKey(pressed, KeySyms.KP_9);
                        break;
                }
                if (performed) {
                    return;
                }
            }
            // Example: for Ctrl+C the Control key is sent as CONTROL_LEFT by the modifier branch,
            // then the C key's text 'c' (0x63) is pressed here on KEY_PRESSED and released here on
            // KEY_RELEASED; the KEY_TYPED event was skipped above because a modifier was held.
            if (e.isShortcutDown() || e.isControlDown() || e.isAltDown() || e.isMetaDown()) {
                // With Shortcut, Control, Alt or Meta held, the key text is sent on both press and release
                if (!e.getText().isEmpty()) {
                    final int codePoint = e.getText().codePointAt(0);
                    sendKey(e.getEventType() == KeyEvent.KEY_PRESSED, codePoint);
                }
                return;
            }

            // Handle remaining character keys
            if (e.getEventType() == KeyEvent.KEY_RELEASED) {
                // A KEY_PRESSED for a plain character key reaches this point and sends nothing,
                // because its press came from KEY_TYPED. Example: typing 'a' sends nothing on
                // KEY_PRESSED, presses 0x61 on KEY_TYPED, and on KEY_RELEASED this branch releases
                // 0x61 and clears the flag.
                if (pendingChar) {
                    pendingChar = false;
                    sendKey(false, pendingCodePoint);
                    return;
                }
                // With no pending character, the release uses the key's own text; empty text sends
                // nothing.
                if (!e.getText().isEmpty()) {
                    sendKey(false, e.getText().codePointAt(0));
                }
            }
        }
    }

    /**
     * Every key update passes through here as updateKey(keySym, pressed); synchronized, so
     * concurrent callers on this handler reach the client one at a time.
     */
    private synchronized void sendKey(final boolean pressed, final int keySym) {
        client.updateKey(keySym, pressed);
    }
}
