/*
 * Shows a welcome modal after a license is activated. It renders the uacc module's welcome.md with
 * the product name filled in and offers a button that restarts the app.
 */
package io.miraria.ext.uacc;

import io.miraria.app.comp.RegionBuilder;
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

    public static void show(String name) {
        var md = RegionBuilder.of(() -> {
            // Lambdas cannot assign captured locals, so the file text is passed out through an
            // AtomicReference.
            var c = new AtomicReference<String>();
            AppResources.with(
                    AppNames.extModuleName("uacc"),
                    "misc/welcome.md",
                    path -> c.set(Files.readString(path)));
            // The welcome text contains a format placeholder for the product name
            return new MarkdownComp(c.get(), s -> s.formatted(name), false).build();
        }).prefWidth(550).prefHeight(350);

        var overlay = ModalOverlay.of(md);
        // The only button restarts the application.
        overlay.addButton(new ModalButton("restartApp", AppRestart::restart, true, true));
        AppDialog.show(overlay);
    }
}
