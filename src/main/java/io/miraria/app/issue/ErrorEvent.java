package io.miraria.app.issue;

import io.miraria.app.util.DocumentationLink;

import java.io.PrintWriter;
import java.io.StringWriter;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
public class ErrorEvent {

    String description;
    Throwable throwable;
    boolean expected;
    boolean omitted;
    boolean ignored;
    String link;

    public String getMessage() {
        if (description != null) {
            return description;
        }

        if (throwable == null) {
            return null;
        }

        return throwable.getMessage() != null ? throwable.getMessage() : throwable.getClass().getSimpleName();
    }

    public void handle() {
        if (ignored) {
            return;
        }

        var builder = (omitted || expected)
                ? TrackEvent.withWarn(getMessage())
                : TrackEvent.withError(getMessage());
        if (link != null) {
            builder.tag("link", link);
        }
        if (throwable != null && !expected) {
            var writer = new StringWriter();
            throwable.printStackTrace(new PrintWriter(writer));
            builder.tag("trace", writer.toString().stripTrailing());
        } else if (throwable != null && description != null) {
            builder.tag("cause", throwable.toString());
        }
        builder.handle();
    }

    public static class ErrorEventBuilder {

        public ErrorEventBuilder expected() {
            return expected(true);
        }

        public ErrorEventBuilder expected(boolean expected) {
            this.expected = expected;
            return this;
        }

        public ErrorEventBuilder omit() {
            return omitted(true);
        }

        public ErrorEventBuilder ignore() {
            return ignored(true);
        }

        public ErrorEventBuilder documentationLink(DocumentationLink documentationLink) {
            return link(documentationLink.getLink());
        }

        public void handle() {
            build().handle();
        }
    }
}
