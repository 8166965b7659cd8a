/*
 * Shows one progress line on stderr at a time, through shared static state: start replaces any
 * running spinner and stop ends it. On a terminal with escape sequences, a daemon thread redraws
 * the line. Otherwise the message is printed once, and only on a terminal.
 */
package io.miraria.cli.util;

import java.io.PrintStream;

public class BusySpinner {

    private static final String[] UNICODE_FRAMES = {"⠋", "⠙", "⠹", "⠸", "⠼", "⠴", "⠦", "⠧", "⠇", "⠏"};
    private static final String[] ASCII_FRAMES = {"|", "/", "-", "\\"};
    private static final PrintStream OUT = System.err;

    private static Thread thread;
    private static String message;
    private static boolean persistent;
    private static boolean escapeSequences;

    public static synchronized void start(
            String message, boolean persistent, boolean supportsUnicode, boolean supportsEscapeSequences) {
        // Ends any previous spinner first, without its done suffix.
        stop(false);
        BusySpinner.message = message;
        BusySpinner.persistent = persistent;
        BusySpinner.escapeSequences = supportsEscapeSequences;

        var console = System.console();
        if (console == null || !console.isTerminal() || !supportsEscapeSequences) {
            if (console != null && console.isTerminal()) {
                OUT.println(message);
                OUT.flush();
            }
            return;
        }

        var frames = supportsUnicode ? UNICODE_FRAMES : ASCII_FRAMES;
        thread = Thread.ofPlatform().daemon().name("busy-spinner").start(() -> {
            var index = 0;
            while (!Thread.currentThread().isInterrupted()) {
                // The carriage return and erase-line sequence redraw the same line. The frame
                // index wraps; with the four ASCII frames it runs 0, 1, 2, 3, 0.
                OUT.print("\r\033[2K" + frames[index] + " " + message);
                OUT.flush();
                index = (index + 1) % frames.length;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
    }

    public static synchronized void stop(boolean success) {
        // Without a running thread nothing is printed, not even the persistent message.
        if (thread == null) {
            return;
        }

        thread.interrupt();
        try {
            // Waits at most 500 ms for the thread to end before clearing the line.
            thread.join(500);
        } catch (InterruptedException ignored) {
        }
        thread = null;

        if (escapeSequences) {
            OUT.print("\r\033[2K");
        }
        if (persistent) {
            OUT.println(message + (success ? " done" : ""));
        }
        OUT.flush();
    }
}
