/*
 * Holds X11 keysym values, the codes the VNC (RFB) protocol uses to name keys in key events, for
 * the non-character keys that KeyEventHandler maps from JavaFX key codes. Printable characters are
 * not listed because the handler sends their Unicode code points directly.
 */
package io.miraria.ext.proc.vnc;

public interface KeySyms {

    /**
     * Most constants sit in the 0xFF00 to 0xFFFF block, above the code points of the Latin-1
     * characters that the handler may also send.
     */
    int BACKSPACE = 0xFF08;
    int TAB = 0xFF09;
    int CLEAR = 0xFF0B;
    int RETURN = 0xFF0D;
    int PAUSE = 0xFF13;
    int SCROLL_LOCK = 0xFF14;
    int ESCAPE = 0xFF1B;
    int DELETE = 0xFFFF;
    int TRACK_PREV = 0xFF3E;
    int HOME = 0xFF50;
    int LEFT = 0xFF51;
    int UP = 0xFF52;
    int RIGHT = 0xFF53;
    int DOWN = 0xFF54;
    int PAGE_UP = 0xFF55;
    int PAGE_DOWN = 0xFF56;
    int TRACK_NEXT = 0xFF56;
    int END = 0xFF57;
    int BEGIN = 0xFF58;
    int PRINT_SCREEN = 0xFF61;
    int INSERT = 0xFF63;
    int UNDO = 0xFF65;
    int AGAIN = 0xFF66;
    int FIND = 0xFF68;
    int CANCEL = 0xFF69;
    int HELP = 0xFF6A;
    int STOP = 0xFF6B;
    int MODE_CHANGE = 0xFF7E;
    int NUM_LOCK = 0xFF7F;
    int KP_LEFT = 0xFF96;
    int KP_UP = 0xFF97;
    int KP_RIGHT = 0xFF98;
    int KP_DOWN = 0xFF99;
    int KP_0 = 0xFFB0;
    int KP_1 = 0xFFB1;
    int KP_2 = 0xFFB2;
    int KP_3 = 0xFFB3;
    int KP_4 = 0xFFB4;
    int KP_5 = 0xFFB5;
    int KP_6 = 0xFFB6;
    int KP_7 = 0xFFB7;
    int KP_8 = 0xFFB8;
    int KP_9 = 0xFFB9;
    int F1 = 0xFFBE;
    int F2 = 0xFFBF;
    int F3 = 0xFFC0;
    int F4 = 0xFFC1;
    int F5 = 0xFFC2;
    int F6 = 0xFFC3;
    int F7 = 0xFFC4;
    int F8 = 0xFFC5;
    int F9 = 0xFFC6;
    int F10 = 0xFFC7;
    int F11 = 0xFFC8;
    int F12 = 0xFFC9;
    int SHIFT_LEFT = 0xFFE1;
    int SHIFT_RIGHT = 0xFFE2;
    int CONTROL_LEFT = 0xFFE3;
    int CAPS_LOCK = 0xFFE5;
    int META_LEFT = 0xFFE7;
    int ALT_LEFT = 0xFFE9;
    int ALT_GRAPH = 0xFFEA;

    /**
     * SPACE equals the code point of a space character, 0x20.
     */
    int SPACE = 0x0020;
    int CHANNEL_DOWN = 0x004e;
}
