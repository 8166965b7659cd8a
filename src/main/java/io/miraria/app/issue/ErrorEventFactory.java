package io.miraria.app.issue;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public final class ErrorEventFactory {

    private static final Map<Throwable, ErrorEvent.ErrorEventBuilder> PRECONFIGURED =
            Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Set<Throwable> EXPECTED = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    public static ErrorEvent.ErrorEventBuilder fromThrowable(Throwable t) {
        var pre = PRECONFIGURED.remove(t);
        if (pre != null) {
            return pre;
        }

        var b = ErrorEvent.builder().throwable(t);
        if (isExpected(t)) {
            b.expected();
        }
        return b;
    }

    public static void preconfigure(ErrorEvent.ErrorEventBuilder event) {
        var t = event.build().getThrowable();
        if (t != null) {
            PRECONFIGURED.put(t, event);
        }
    }

    public static <T extends Throwable> T expected(T t) {
        EXPECTED.add(t);
        return t;
    }

    public static Throwable expectedIfContains(Throwable t, String... contents) {
        var message = t.getMessage() != null ? t.getMessage().toLowerCase() : "";
        for (String content : contents) {
            if (message.contains(content.toLowerCase())) {
                return expected(t);
            }
        }
        return t;
    }

    public static boolean isExpected(Throwable t) {
        for (var c = t; c != null; c = c.getCause()) {
            if (EXPECTED.contains(c)) {
                return true;
            }
        }
        return false;
    }

    static void handle(ErrorEvent event) {
        if (event.isIgnored()) {
            return;
        }
        print(event);
    }

    private static void print(ErrorEvent event) {
        var text = event.getDescription() != null ? event.getDescription() : "Error";
        if (event.getThrowable() != null) {
            text += ": " + event.getThrowable();
        }
        System.err.println(text);
        if (!event.isExpected() && !event.isOmitted() && event.getThrowable() != null) {
            event.getThrowable().printStackTrace();
        }
    }
}
