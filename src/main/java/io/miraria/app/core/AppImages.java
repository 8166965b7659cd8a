package io.miraria.app.core;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

/**
 * Images shared by the application.
 */
public final class AppImages {

    /**
     * A one pixel transparent image, shown while no real image is available.
     */
    public static final Image DEFAULT_IMAGE = new WritableImage(1, 1);

    private AppImages() {}
}
