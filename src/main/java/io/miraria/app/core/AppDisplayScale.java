/*
 * Reports the primary screen's horizontal output scale. It falls back to 1.0 when the JavaFX
 * toolkit isn't running, there is no primary screen, or the scale is not positive.
 */
package io.miraria.app.core;

import javafx.application.Platform;
import javafx.stage.Screen;

/**
 * The scale factor of the primary screen, used to size images in physical pixels.
 */
public final class AppDisplayScale {

    private AppDisplayScale() {}

    public static boolean hasDefaultDisplayScale() {
        return getEffectiveDisplayScale() == 1.0;
    }

    public static double getEffectiveDisplayScale() {
        // Screen mustn't be queried before the toolkit starts. The probe below runs only when the
        // call comes from outside the FX thread.
        if (!Platform.isFxApplicationThread() && !isToolkitRunning()) {
            return 1.0;
        }

        var screen = Screen.getPrimary();
        if (screen == null) {
            return 1.0;
        }

        var scale = screen.getOutputScaleX();
        return scale > 0 ? scale : 1.0;
    }

    private static boolean isToolkitRunning() {
        try {
            // Scheduling an empty task acts as a probe, because Platform.runLater throws
            // IllegalStateException while the toolkit is not initialized.
            Platform.runLater(() -> {});
            return true;
        } catch (IllegalStateException ex) {
            return false;
        }
    }
}
