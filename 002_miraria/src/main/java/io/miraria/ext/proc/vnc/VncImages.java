/*
 * Helpers for VncImageBuffer frames: a blank test and conversion of the raw int pixels into a
 * JavaFX image.
 */
package io.miraria.ext.proc.vnc;

import io.miraria.app.core.AppImages;

import java.nio.IntBuffer;

import javafx.scene.image.Image;
import javafx.scene.image.PixelBuffer;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

public final class VncImages {

    /**
     * True only when every pixel is 0; an empty buffer also counts as blank.
     */
    public static boolean isBlank(VncImageBuffer buffer) {
        for (int i : buffer.getBuffer()) {
            if (i != 0) {
                return false;
            }
        }
        return true;
    }

    public static Image toImage(VncImageBuffer buffer) {
        // An empty buffer falls back to the default image
        if (buffer.getBuffer().length == 0) {
            return AppImages.DEFAULT_IMAGE;
        }
        // IntBuffer.wrap does not copy, so the image shares the buffer's pixel array, read as
        // premultiplied ARGB.
        var b = IntBuffer.wrap(buffer.getBuffer());
        var pixelFormat = PixelFormat.getIntArgbPreInstance();
        var pixelBuffer = new PixelBuffer(buffer.getWidth(), buffer.getHeight(), b, pixelFormat);
        return new WritableImage(pixelBuffer);
    }
}
