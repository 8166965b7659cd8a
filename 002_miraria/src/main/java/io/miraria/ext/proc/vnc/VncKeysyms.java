package io.miraria.ext.proc.vnc;

/**
 * X11 keysym values sent to the VNC server.
 */
public interface VncKeysyms {

    /**
     * Backspace key
     * Keysym {@literal 0xFF08}
     */
    public static final int BACKSPACE = 0xFF08;
    /**
     * Keysym {@literal 0xFF09}
     */
    public static final int TAB = 0xFF09;
    /**
     * Keysym {@literal 0xFF0B}
     */
    public static final int CLEAR = 0xFF0B;
    /**
     * Return (enter) key
     * Keysym {@literal 0xFF0D}
     */
    public static final int RETURN = 0xFF0D;
    /**
     * Keysym {@literal 0xFF13}
     */
    public static final int PAUSE = 0xFF13;
    /**
     * Keysym {@literal 0xFF14}
     */
    public static final int SCROLL_LOCK = 0xFF14;
    /**
     * Keysym {@literal 0xFF1B}
     */
    public static final int ESCAPE = 0xFF1B;
    /**
     * Keysym {@literal 0xFFFF}
     */
    public static final int DELETE = 0xFFFF;

    /**
     * Previous track key
     * Keysym {@literal 0xFF3E}
     */
    public static final int PREV_TRACK = 0xFF3E;
    /**
     * Keysym {@literal 0xFF50}
     */
    public static final int HOME = 0xFF50;
    /**
     * Keysym {@literal 0xFF51}
     */
    public static final int LEFT = 0xFF51;
    /**
     * Move up, up arrow
     * Keysym {@literal 0xFF52}
     */
    public static final int UP = 0xFF52;
    /**
     * Keysym {@literal 0xFF53}
     */
    public static final int RIGHT = 0xFF53;
    /**
     * Keysym {@literal 0xFF54}
     */
    public static final int DOWN = 0xFF54;
    /**
     * Prior, previous
     * Keysym {@literal 0xFF55}
     */
    public static final int PAGE_UP = 0xFF55;
    /**
     * Page down key
     * Keysym {@literal 0xFF56}
     */
    public static final int PAGE_DOWN = 0xFF56;
    /**
     * Next track key
     * Keysym {@literal 0xFF56}
     */
    public static final int NEXT_TRACK = 0xFF56;

    /**
     * EOL
     * Keysym {@literal 0xFF57}
     */
    public static final int END = 0xFF57;
    /**
     * BOL
     * Keysym {@literal 0xFF58}
     */
    public static final int BEGIN = 0xFF58;

    /**
     * Print screen key
     * Keysym {@literal 0xFF61}
     */
    public static final int PRINT_SCREEN = 0xFF61;
    /**
     * Insert, insert here
     * Keysym {@literal 0xFF63}
     */
    public static final int INSERT = 0xFF63;
    /**
     * Undo, oops
     * Keysym {@literal 0xFF65}
     */
    public static final int UNDO = 0xFF65;
    /**
     * redo, again
     * Keysym {@literal 0xFF66}
     */
    public static final int AGAIN = 0xFF66;
    /**
     * Find, search
     * Keysym {@literal 0xFF68}
     */
    public static final int FIND = 0xFF68;
    /**
     * Cancel, stop, abort, exit
     * Keysym {@literal 0xFF69}
     */
    public static final int CANCEL = 0xFF69;
    /**
     * Help
     * Keysym {@literal 0xFF6A}
     */
    public static final int HELP = 0xFF6A;
    /**
     * Keysym {@literal 0xFF6B}
     */
    public static final int STOP = 0xFF6B;
    /**
     * Keysym {@literal 0xFF7E}
     */
    public static final int MODE_SWITCH = 0xFF7E;
    /**
     * Num lock key
     * Keysym {@literal 0xFF7F}
     */
    public static final int NUM_LOCK = 0xFF7F;

    /**
     * Keypad left
     * Keysym {@literal 0xFF96}
     */
    public static final int KP_LEFT = 0xFF96;
    /**
     * Keypad up
     * Keysym {@literal 0xFF97}
     */
    public static final int KP_UP = 0xFF97;
    /**
     * Keypad right
     * Keysym {@literal 0xFF98}
     */
    public static final int KP_RIGHT = 0xFF98;
    /**
     * Keypad down
     * Keysym {@literal 0xFF99}
     */
    public static final int KP_DOWN = 0xFF99;
    /**
     * Keypad zero
     * Keysym {@literal 0xFFB0}
     */
    public static final int KP_0 = 0xFFB0;
    /**
     * Keypad one
     * Keysym {@literal 0xFFB1}
     */
    public static final int KP_1 = 0xFFB1;
    /**
     * Keypad two
     * Keysym {@literal 0xFFB2}
     */
    public static final int KP_2 = 0xFFB2;
    /**
     * Keypad three
     * Keysym {@literal 0xFFB3}
     */
    public static final int KP_3 = 0xFFB3;
    /**
     * Keypad four
     * Keysym {@literal 0xFFB4}
     */
    public static final int KP_4 = 0xFFB4;
    /**
     * Keypad five
     * Keysym {@literal 0xFFB5}
     */
    public static final int KP_5 = 0xFFB5;
    /**
     * Keypad six
     * Keysym {@literal 0xFFB6}
     */
    public static final int KP_6 = 0xFFB6;
    /**
     * Keypad seven
     * Keysym {@literal 0xFFB7}
     */
    public static final int KP_7 = 0xFFB7;
    /**
     * Keypad eight
     * Keysym {@literal 0xFFB8}
     */
    public static final int KP_8 = 0xFFB8;
    /**
     * Keypad nine
     * Keysym {@literal 0xFFB9}
     */
    public static final int KP_9 = 0xFFB9;

    /**
     * F1 function key.
     * Keysym {@literal 0xFFBE}
     */
    public static final int F1 = 0xFFBE;
    /**
     * F2 function key.
     * Keysym {@literal 0xFFBF}
     */
    public static final int F2 = 0xFFBF;
    /**
     * F3 function key.
     * Keysym {@literal 0xFFC0}
     */
    public static final int F3 = 0xFFC0;
    /**
     * F4 function key.
     * Keysym {@literal 0xFFC1}
     */
    public static final int F4 = 0xFFC1;
    /**
     * F5 function key.
     * Keysym {@literal 0xFFC2}
     */
    public static final int F5 = 0xFFC2;
    /**
     * F6 function key.
     * Keysym {@literal 0xFFC3}
     */
    public static final int F6 = 0xFFC3;
    /**
     * F7 function key.
     * Keysym {@literal 0xFFC4}
     */
    public static final int F7 = 0xFFC4;
    /**
     * F8 function key.
     * Keysym {@literal 0xFFC5}
     */
    public static final int F8 = 0xFFC5;
    /**
     * F9 function key.
     * Keysym {@literal 0xFFC6}
     */
    public static final int F9 = 0xFFC6;
    /**
     * F10 function key.
     * Keysym {@literal 0xFFC7}
     */
    public static final int F10 = 0xFFC7;
    /**
     * F11 function key.
     * Keysym {@literal 0xFFC8}
     */
    public static final int F11 = 0xFFC8;
    /**
     * F12 function key.
     * Keysym {@literal 0xFFC9}
     */
    public static final int F12 = 0xFFC9;

    /**
     * Left shift key
     * Keysym {@literal 0xFFE1}
     */
    public static final int SHIFT_LEFT = 0xFFE1;
    /**
     * Right shift key
     * Keysym {@literal 0xFFE2}
     */
    public static final int SHIFT_RIGHT = 0xFFE2;
    /**
     * Keysym {@literal 0xFFE3}
     */
    public static final int CONTROL_LEFT = 0xFFE3;
    /**
     * CapsLock key
     * Keysym {@literal 0xFFE5}
     */
    public static final int CAPS_LOCK = 0xFFE5;
    /**
     * Keysym {@literal 0xFFE7}
     */
    public static final int META_LEFT = 0xFFE7;
    /**
     * Keysym {@literal 0xFFE9}
     */
    public static final int ALT_LEFT = 0xFFE9;
    /**
     * Keysym {@literal 0xFFEA}
     */
    public static final int ALT_RIGHT = 0xFFEA;
    /**
     * Keysym {@literal 0xFFEB}
     */
    public static final int SUPER_LEFT = 0xFFEB;
    /**
     * Keysym {@literal 0xFFEC}
     */
    public static final int SUPER_RIGHT = 0xFFEC;

    /**
     * Normal space
     * Keysym {@literal 0x020}
     */
    public static final int SPACE = 0x020;

    /**
     * Keysym {@literal 0x04e}
     */
    public static final int CHANNEL_DOWN_KEY = 0x04e;
}
