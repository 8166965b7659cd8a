/*
 * Opens a URI in the user's browser or registered handler, and does nothing for null or blank
 * input. Where the platform supports the desktop browse action that is used; otherwise a command
 * chosen by the local operating system is started with its output and error streams discarded. Any
 * failure, including a malformed URI, goes to the error event handling marked omitted and expected
 * instead of reaching the caller.
 */
package io.miraria.app.util;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.core.OsType;

import java.awt.Desktop;
import java.net.URI;
import java.util.List;

public final class Hyperlinks {

    private Hyperlinks() {}

    public static void open(String uri) {
        if (uri == null || uri.isBlank()) {
            return;
        }

        try {
            var parsed = URI.create(uri.strip());
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(parsed);
                return;
            }

            // The switch has no default branch, so it relies on OsType having exactly these three
            // cases; the started process is not waited for.
            var command = switch (OsType.ofLocal()) {
                case OsType.Windows ignored -> List.of("rundll32", "url.dll,FileProtocolHandler", parsed.toString());
                case OsType.MacOs ignored -> List.of("open", parsed.toString());
                case OsType.Linux ignored -> List.of("xdg-open", parsed.toString());
            };
            new ProcessBuilder(command)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).omit().expected().handle();
        }
    }
}
