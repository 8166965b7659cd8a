package io.miraria.ext.proc.vnc;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import lombok.Getter;

/**
 * The pixels of a screen or pointer image that the VNC client hands out, as premultiplied ARGB
 * values row by row.
 */
@Getter
public final class VncImageBuffer {

    private final int width;
    private final int height;
    private final int[] buffer;

    private VncImageBuffer(BufferedImage image) {
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.buffer = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    public static VncImageBuffer of(Image image) {
        return new VncImageBuffer(draw(image, image.getWidth(null), image.getHeight(null)));
    }

    private static BufferedImage draw(Image image, int width, int height) {
        var copy = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB_PRE);
        var g = copy.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }

    /**
     * The same image on a canvas of at least the given size, filled up with transparent pixels.
     */
    public VncImageBuffer extend(int minWidth, int minHeight) {
        if (width >= minWidth && height >= minHeight) {
            return this;
        }

        var source = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
        source.getRaster().setDataElements(0, 0, width, height, buffer);
        return new VncImageBuffer(draw(source, Math.max(width, minWidth), Math.max(height, minHeight)));
    }
}
