package io.miraria.app.issue;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
public final class TrackEvent {

    private static final List<String> LEVELS = List.of("trace", "debug", "info", "warn", "error");

    private final String type;
    private final String message;
    private final Instant instant = Instant.now();
    private final Map<String, Object> tags = new LinkedHashMap<>();

    private TrackEvent(String type, String message) {
        this.type = type;
        this.message = message;
    }

    public static TrackEvent withTrace(String message) {
        return new TrackEvent("trace", message);
    }

    public static TrackEvent withDebug(String message) {
        return new TrackEvent("debug", message);
    }

    public static TrackEvent withInfo(String message) {
        return new TrackEvent("info", message);
    }

    public static TrackEvent withWarn(String message) {
        return new TrackEvent("warn", message);
    }

    public static TrackEvent withError(String message) {
        return new TrackEvent("error", message);
    }

    public static void trace(String message) {
        withTrace(message).handle();
    }

    public static void debug(String message) {
        withDebug(message).handle();
    }

    public static void info(String message) {
        withInfo(message).handle();
    }

    public static void warn(String message) {
        withWarn(message).handle();
    }

    public static void error(String message) {
        withError(message).handle();
    }

    public TrackEvent tag(String key, Object value) {
        tags.put(key, value);
        return this;
    }

    public void handle() {
        if (LEVELS.indexOf(type) < LEVELS.indexOf(configuredLevel())) {
            return;
        }

        var b = new StringBuilder()
                .append(instant)
                .append(" ")
                .append(type.toUpperCase())
                .append(" ")
                .append(message);
        tags.forEach((k, v) -> b.append("\n    ").append(k).append("=").append(v));
        System.err.println(b);
    }

    private static String configuredLevel() {
        var level = System.getProperty("io.miraria.app.logLevel", "warn").toLowerCase();
        return LEVELS.contains(level) ? level : "warn";
    }
}
