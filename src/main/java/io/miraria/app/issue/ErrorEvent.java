package io.miraria.app.issue;

import io.miraria.app.util.DocumentationLink;

import lombok.Getter;

@Getter
public final class ErrorEvent {

    private final Throwable throwable;
    private final String description;
    private final boolean expected;
    private final boolean omitted;
    private final boolean ignored;
    private final DocumentationLink documentationLink;

    private ErrorEvent(ErrorEventBuilder b) {
        this.throwable = b.throwable;
        this.description = b.description;
        this.expected = b.expected;
        this.omitted = b.omitted;
        this.ignored = b.ignored;
        this.documentationLink = b.documentationLink;
    }

    public static ErrorEventBuilder builder() {
        return new ErrorEventBuilder();
    }

    public static final class ErrorEventBuilder {

        private Throwable throwable;
        private String description;
        private boolean expected;
        private boolean omitted;
        private boolean ignored;
        private DocumentationLink documentationLink;

        public ErrorEventBuilder throwable(Throwable throwable) {
            this.throwable = throwable;
            return this;
        }

        public ErrorEventBuilder description(String description) {
            this.description = description;
            return this;
        }

        public ErrorEventBuilder expected() {
            this.expected = true;
            return this;
        }

        public ErrorEventBuilder omit() {
            this.omitted = true;
            return this;
        }

        public ErrorEventBuilder ignore() {
            this.ignored = true;
            return this;
        }

        public ErrorEventBuilder documentationLink(DocumentationLink link) {
            this.documentationLink = link;
            return this;
        }

        public ErrorEvent build() {
            return new ErrorEvent(this);
        }

        public void handle() {
            ErrorEventFactory.handle(build());
        }
    }
}
