/*
 * Turns a mobile-connect configuration's data URL into a 600x600 QR code image and shows it in a
 * modal dialog with a done button. The image is filled pixel by pixel into an ARGB buffer. Set
 * modules take a theme-dependent opaque colour and unset modules stay transparent.
 */
package io.miraria.ext.proc.webtop;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.QRCodeWriter;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppDisplayScale;
import io.miraria.app.core.AppI18n;
import io.miraria.app.prefs.AppPrefs;

import java.nio.IntBuffer;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelBuffer;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;

import lombok.SneakyThrows;

public final class WebtopQrCode {

    public static void showQrCode(WebtopMobileConnect config) {
        var image = toQrImage(config);
        var name =
                config.getAuth() != null ? config.getAuth().getDisplayName() : null;
        var modal = ModalOverlay.of(
                AppI18n.observable("webtopQrCodeTitle", name),
                RegionBuilder.of(() -> {
                    var stack = new ImageView(image);
                    // Dividing by the display scale keeps roughly 600 device pixels on screen, for
                    // example 400 layout units at scale 1.5.
                    var size = 600.0 / AppDisplayScale.getEffectiveDisplayScale();
                    stack.setFitWidth(size);
                    stack.setFitHeight(size);
                    var qr = new StackPane(stack);
                    qr.setPrefSize(size, size);
                    return qr;
                }),
                null);
        modal.addButton(ModalButton.done());
        modal.show();
    }

    /**
     * SneakyThrows lets the checked exception from encode propagate without a throws clause.
     */
    @SneakyThrows
    public static Image toQrImage(WebtopMobileConnect config) {
        var uri = config.toDataUrl();
        // A margin of 1 keeps the quiet zone around the code narrow.
        var hints = Map.of(EncodeHintType.MARGIN, 1);
        var qrCodeWriter = new QRCodeWriter();
        var bitMatrix = qrCodeWriter.encode(uri, BarcodeFormat.QR_CODE, 600, 600, hints);

        int width = 600;
        int height = 600;
        // Opaque white is used on dark themes and opaque black otherwise, so modules contrast with
        // the background behind the transparent cells.
        var white = AppPrefs.get().theme().getValue().isDark() ? 0xFFFFFFFF : 0xFF000000;
        var buffer = new int[width * height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // The buffer is row-major, so index y*width+x addresses column x of row y.
                buffer[y * width + x] = bitMatrix.get(x, y) ? white : 0x00000000;
            }
        }

        var ib = IntBuffer.wrap(buffer);
        var format = PixelFormat.getIntArgbPreInstance();
        // Premultiplied ARGB leaves these values unchanged, because every pixel is either fully
        // opaque or fully transparent zero.
        var bb = new PixelBuffer<>(width, height, ib, format);
        return new WritableImage(bb);
    }
}
