package io.miraria.app.util;

import java.awt.Desktop;
import java.net.URI;

public final class Hyperlinks {

    public static void open(String uri) {
        ThreadHelper.runFailableAsync(() -> {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(uri));
            } else {
                new ProcessBuilder("xdg-open", uri).start();
            }
        });
    }
}
