package io.miraria.app.platform;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Notifies listeners whenever the content of the system clipboard changes.
 */
public final class GlobalClipboard {

    private static final List<Consumer<Clipboard>> listeners = new CopyOnWriteArrayList<>();
    private static boolean registered;

    private GlobalClipboard() {}

    public static synchronized void addListener(Consumer<Clipboard> listener) {
        listeners.add(listener);
        if (registered || GraphicsEnvironment.isHeadless()) {
            return;
        }

        var clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.addFlavorListener(new FlavorListener() {
            @Override
            public void flavorsChanged(FlavorEvent e) {
                for (var l : listeners) {
                    l.accept(clipboard);
                }
            }
        });
        registered = true;
    }
}
