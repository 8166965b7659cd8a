/*
 * Creates ErrorEvent builders and lets code mark a throwable, before it is thrown, with how it
 * should later be reported. Marks are kept in a weak map keyed by the throwable, and every access
 * to that map is synchronized on it. fromThrowable removes the mark it finds, so a throwable's
 * marks are applied only once.
 */
package io.miraria.app.issue;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class ErrorEventFactory {

    /**
     * Weak keys let an unhandled throwable be collected. Stored builders have their throwable
     * cleared, so no value holds its own key strongly.
     */
    private static final Map<Throwable, ErrorEvent.ErrorEventBuilder> PRECONFIGURED = new WeakHashMap<>();

    private ErrorEventFactory() {}

    public static ErrorEvent.ErrorEventBuilder fromThrowable(Throwable t) {
        synchronized (PRECONFIGURED) {
            var existing = PRECONFIGURED.remove(t);
            if (existing != null) {
                // The throwable that was cleared when the builder was stored is set back on it.
                return existing.throwable(t);
            }
        }

        return ErrorEvent.builder().throwable(t);
    }

    public static ErrorEvent.ErrorEventBuilder fromThrowable(String message, Throwable t) {
        return fromThrowable(t).description(message);
    }

    public static ErrorEvent.ErrorEventBuilder fromMessage(String message) {
        return ErrorEvent.builder().description(message);
    }

    public static void preconfigure(ErrorEvent.ErrorEventBuilder builder) {
        var throwable = builder.build().getThrowable();
        if (throwable == null) {
            return;
        }

        synchronized (PRECONFIGURED) {
            // The caller's own builder object is stored, and its throwable is set to null here.
            PRECONFIGURED.put(throwable, builder.throwable(null));
        }
    }

    public static <T extends Throwable> T expected(T t) {
        synchronized (PRECONFIGURED) {
            var existing = PRECONFIGURED.get(t);
            // Any earlier preconfiguration is kept and the expected flag is added to it; otherwise
            // a builder with only that flag is created.
            PRECONFIGURED.put(t, existing != null ? existing.expected() : ErrorEvent.builder().expected());
        }
        return t;
    }

    public static boolean isExpected(Throwable t) {
        synchronized (PRECONFIGURED) {
            var existing = PRECONFIGURED.get(t);
            // A throwable without a mark is never expected.
            return existing != null && existing.build().isExpected();
        }
    }

    public static <T extends Throwable> T expectedIfContains(T t, String... contents) {
        if (contents.length == 0) {
            return t;
        }

        Throwable current = t;
        while (current != null) {
            var message = current.getMessage();
            if (message != null) {
                var lower = message.toLowerCase(Locale.ROOT);
                for (var content : contents) {
                    if (lower.contains(content.toLowerCase(Locale.ROOT))) {
                        return expected(t);
                    }
                }
            }
            // The walk stops at a throwable that is its own cause. For example,
            // RuntimeException("ssh failed") caused by IOException("Connection refused"), checked
            // with "refused", marks the outer throwable.
            current = current.getCause() != current ? current.getCause() : null;
        }
        return t;
    }
}
