package io.miraria.app.platform;

import javafx.scene.paint.Color;

public final class ColorHelper {

    private ColorHelper() {}

    /**
     * Formats a color as comma separated red, green and blue values from 0 to 255.
     */
    public static String toRgb(Color color) {
        return to255(color.getRed()) + "," + to255(color.getGreen()) + "," + to255(color.getBlue());
    }

    public static String toWeb(Color color) {
        return String.format("#%02x%02x%02x", to255(color.getRed()), to255(color.getGreen()), to255(color.getBlue()));
    }

    private static int to255(double value) {
        return (int) Math.round(Math.max(0, Math.min(1, value)) * 255);
    }
}
