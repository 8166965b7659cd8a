/*
 * Watches the AWT system clipboard from one daemon thread. The first addListener call outside a
 * headless environment starts that thread. Whenever the clipboard's string content differs from
 * the last read, the thread calls every registered listener with the clipboard. Listeners sit in a
 * copy-on-write list, so one can be added while the thread iterates.
 */
package io.miraria.app.platform;

import io.miraria.app.util.ThreadHelper;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Notifies listeners whenever the text of the system clipboard changes.
 */
public final class GlobalClipboard {

    private static final int POLL_MILLIS = 500;

    private static final List<Consumer<Clipboard>> listeners = new CopyOnWriteArrayList<>();
    private static boolean registered;

    private GlobalClipboard() {}

    public static synchronized void addListener(Consumer<Clipboard> listener) {
        listeners.add(listener);
        // Later calls only add the listener. When headless, no thread starts, so listeners are
        // kept but never called.
        if (registered || GraphicsEnvironment.isHeadless()) {
            return;
        }

        var clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The clipboard tells only when the kinds of its data change, not when new text of the same kind is copied,
        // so its text is compared at intervals
        Thread.ofPlatform().daemon().name("clipboard").start(() -> {
            // The starting text is read first so that content already on the clipboard does not
            // count as a change.
            String last = null;
            try {
                last = text(clipboard);
            } catch (Exception ignored) {
            }
            while (true) {
                ThreadHelper.sleep(POLL_MILLIS);
                String text;
                try {
                    text = text(clipboard);
                } catch (Exception e) {
                    // A failed read skips this round and keeps the last text for the next
                    // comparison.
                    continue;
                }
                if (!Objects.equals(text, last)) {
                    last = text;
                    for (var l : listeners) {
                        l.accept(clipboard);
                    }
                }
            }
        });
        registered = true;
    }

    /**
     * Gives null when no string is present, so a switch from text to non-text content counts as a
     * change.
     */
    private static String text(Clipboard clipboard) throws Exception {
        return clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)
                ? (String) clipboard.getData(DataFlavor.stringFlavor)
                : null;
    }
}
