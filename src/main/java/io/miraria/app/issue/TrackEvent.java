/*
 * A log record with a level, a message and tags, built through Lombok. When its level reaches the
 * configured one, it is printed as a single line to standard error, such as "12:03:45.120 - warn:
 * Timed out {link=x}". Static shortcuts create a builder for each level or print a plain message
 * straight away.
 */
package io.miraria.app.issue;

import io.miraria.app.core.AppProperties;

import java.io.PrintStream;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

@Value
@Builder
public class TrackEvent {

    /**
     * Time of day to the millisecond, with no date.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    @Builder.Default
    Level level = Level.INFO;

    String message;

    @Singular
    Map<String, Object> tags;

    public enum Level {
        TRACE,
        DEBUG,
        INFO,
        WARN,
        ERROR;

        public static Level parse(String s) {
            try {
                // Input is stripped and uppercased, so " warn " gives WARN. Null or unknown names
                // throw inside the try and fall back to INFO.
                return valueOf(s.strip().toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                return INFO;
            }
        }
    }

    public static TrackEventBuilder of(Level level, String message) {
        return builder().level(level).message(message);
    }

    public static TrackEventBuilder withTrace(String message) {
        return of(Level.TRACE, message);
    }

    public static TrackEventBuilder withDebug(String message) {
        return of(Level.DEBUG, message);
    }

    public static TrackEventBuilder withInfo(String message) {
        return of(Level.INFO, message);
    }

    public static TrackEventBuilder withWarn(String message) {
        return of(Level.WARN, message);
    }

    public static TrackEventBuilder withError(String message) {
        return of(Level.ERROR, message);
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

    public static boolean isEnabled(Level level) {
        // Uses the enum order TRACE to ERROR: with the setting "warn", WARN and ERROR pass and
        // INFO doesn't. The setting is read and parsed again on every check.
        return level.ordinal() >= Level.parse(AppProperties.get().getLogLevel()).ordinal();
    }

    public void handle() {
        if (!isEnabled(level)) {
            return;
        }

        print(System.err);
    }

    private void print(PrintStream out) {
        var line = new StringBuilder();
        line.append(LocalTime.now().format(TIME_FORMAT))
                .append(" - ")
                .append(level.name().toLowerCase(Locale.ROOT))
                .append(": ")
                .append(message);
        if (!tags.isEmpty()) {
            // Tags follow the message as {key=value, ...}.
            line.append(" {")
                    .append(tags.entrySet().stream()
                            .map(e -> e.getKey() + "=" + formatValue(e.getValue()))
                            .collect(Collectors.joining(", ")))
                    .append("}");
        }
        // The line is fully built before the lock is taken, so concurrent events print whole lines
        // that never interleave.
        synchronized (out) {
            out.println(line);
        }
    }

    private static String formatValue(Object value) {
        if (value == null) {
            return "null";
        }

        var s = value.toString();
        // Multi-line values, such as a stack trace, start on their own line and are indented four
        // spaces, so "a\nb" becomes "\n    a\n    b\n".
        return s.contains("\n") ? "\n" + s.indent(4).stripTrailing() + "\n" : s;
    }

    public static class TrackEventBuilder {

        public void handle() {
            // This lets builder chains end with a single handle call.
            build().handle();
        }
    }
}
