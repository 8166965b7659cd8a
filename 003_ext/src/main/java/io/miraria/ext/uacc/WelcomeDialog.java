/*
 * Shows a modal with welcome text read as markdown from the uacc extension's resources, with the
 * display name filled in, plus a restart button. PlanStatusComp calls show after a successful
 * activation.
 */
package io.miraria.ext.uacc;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.MarkdownComp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppNames;
import io.miraria.app.core.AppResources;
import io.miraria.app.core.AppRestart;
import io.miraria.app.core.window.AppDialog;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

public final class WelcomeDialog {

    public static void show(String displayName) {
        var license =
                ModalOverlay.of(
                        Comp.of(() -> {
                                    // The holder lets the resource callback hand the file text out
                                    // of the lambda. If the callback never runs, it stays null.
                                    AtomicReference<String> welcomeContent = new AtomicReference<>();
                                    AppResources.with(AppNames.extModuleName("uacc"), "misc/welcome.md", file -> {
                                        welcomeContent.set(Files.readString(file));
                                    });
                                    var comp = new MarkdownComp(welcomeContent.get(), s -> {
                                        // Each string passes through formatted, so %s placeholders
                                        // receive the display name.
                                        return s.formatted(displayName);
                                    }, false);
                                    return comp.createRegion();
                                })
                                .prefWidth(550)
                                .prefHeight(350));
        // The restartApp button calls AppRestart.restart.
        license.addButton(new ModalButton("restartApp", AppRestart::restart, true, true));
        AppDialog.show(license);
    }
}
