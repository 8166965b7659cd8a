/*
 * Describes one error and reports it in a single handle step. Ignored events do nothing. Every
 * other event is logged, as a warning when expected or omitted and as an error otherwise, with
 * tags for the link, the names of the custom actions, and either the stack trace or the cause.
 * Events that are not omitted are then shown, but only while the main window is showing or a
 * windowed start is under way. If a LicenseRequiredException appears among the causes, a licence
 * alert is shown; otherwise a modal overlay offers one button per custom action plus OK. The
 * builder adds shortcuts for the flags and a handle that builds and handles in one call.
 */
package io.miraria.app.issue;

import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.core.window.AppMainWindow;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicenseRequiredException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import lombok.Builder;
import lombok.Singular;
import lombok.Value;

@Value
@Builder(toBuilder = true)
public class ErrorEvent {

    /**
     * When set, this text wins over the throwable's message, both in the log and in the dialog.
     */
    String description;
    Throwable throwable;
    /**
     * Expected errors are logged without their stack trace.
     */
    boolean expected;
    /**
     * Omitted errors are logged but never shown to the user.
     */
    boolean omitted;
    boolean ignored;
    String link;

    @Singular
    List<ErrorAction> customActions;

    public String getMessage() {
        if (description != null) {
            return description;
        }

        if (throwable == null) {
            return null;
        }

        // A throwable without a message falls back to its simple class name, so a bare
        // NullPointerException gives "NullPointerException".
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
        if (!customActions.isEmpty()) {
            builder.tag("actions", customActions.stream().map(ErrorAction::getName).toList());
        }
        if (throwable != null && !expected) {
            var writer = new StringWriter();
            throwable.printStackTrace(new PrintWriter(writer));
            builder.tag("trace", writer.toString().stripTrailing());
        } else if (throwable != null && description != null) {
            builder.tag("cause", throwable.toString());
        }
        builder.handle();

        // At a start with a window, the dialog is shown before the window, as the login is
        var windowedStartup = AppOperationMode.isInWindowedStartup();
        if (!omitted && (AppMainWindow.isShowing() || windowedStartup)) {
            if (windowedStartup) {
                // During a windowed start the JavaFX toolkit is started first, so the alert or
                // overlay can be shown.
                PlatformThread.startToolkit();
            }
            var licenseRequired = licenseRequired(throwable);
            if (licenseRequired != null) {
                LicenseProvider.get().showLicenseAlert(licenseRequired);
                // The licence alert takes the place of the error overlay, so custom actions aren't
                // offered in this case.
                return;
            }

            var overlay = ModalOverlay.of("error", AppDialog.dialogText(getMessage()).prefWidth(450));
            for (var action : customActions) {
                overlay.addButton(new ModalButton(action.getName(), () -> {
                            try {
                                action.handle(this);
                            } catch (Exception e) {
                                // An action that fails is reported as an omitted event, so it is
                                // logged but opens no second dialog.
                                ErrorEventFactory.fromThrowable(e).omit().handle();
                            }
                        }, true, false));
            }
            overlay.addButton(ModalButton.ok());
            // The choice of an action is waited for, as the caller goes on by it
            if (customActions.isEmpty() || Platform.isFxApplicationThread()) {
                overlay.show();
            } else {
                overlay.showAndWait();
            }
        }
    }

    /**
     * The refusal of an unlicensed feature in an error's causes, which the licence screens explain.
     */
    private static LicenseRequiredException licenseRequired(Throwable t) {
        // The search starts at the throwable itself; a null throwable yields null.
        for (var cause = t; cause != null; cause = cause.getCause()) {
            if (cause instanceof LicenseRequiredException l) {
                return l;
            }
        }
        return null;
    }

    public static class ErrorEventBuilder {

        public ErrorEventBuilder expected() {
            return expected(true);
        }

        public ErrorEventBuilder expected(boolean expected) {
            this.expected = expected;
            return this;
        }

        public ErrorEventBuilder expectedIfContains(String... contents) {
            // This reads the fields as they are at the time of the call, so the throwable or
            // description must be set before it. Only the top-level message is checked; for
            // example, "Connection Refused" with "refused" marks the event expected.
            var message = throwable != null ? throwable.getMessage() : description;
            if (message == null) {
                return this;
            }

            var lower = message.toLowerCase(Locale.ROOT);
            for (var content : contents) {
                if (lower.contains(content.toLowerCase(Locale.ROOT))) {
                    return expected();
                }
            }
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
