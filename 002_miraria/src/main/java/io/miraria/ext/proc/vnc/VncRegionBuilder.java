/*
 * Builds the on-screen view for one VNC entry: an ImageView in a ScrollPane without scroll bars
 * that letterboxes the remote screen, with handlers that forward mouse, key and wheel input to the
 * entry. The view binds to its own image and cursor properties. A FrameSyncTimer fills these from
 * the entry once per frame, and it is started and stopped as the entry's connection flag changes.
 * A background task pushes the pane size to the entry every 100 ms.
 */
package io.miraria.ext.proc.vnc;

import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.core.AppImages;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.util.GlobalTimer;

import java.lang.ref.WeakReference;
import java.time.Duration;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public final class VncRegionBuilder extends SimpleRegionBuilder {

    final VncClientEntry entry;

    public VncRegionBuilder(VncClientEntry entry) {
        this.entry = entry;
    }

    @Override
    protected Region createSimple() {
        var cursorProperty = new SimpleObjectProperty<Cursor>();
        var imageProperty = new SimpleObjectProperty<Image>(AppImages.DEFAULT_IMAGE);
        var timer = new FrameSyncTimer(this, imageProperty, cursorProperty);
        // subscribe also calls the handler once with the current value, so a view built after init
        // starts its timer at once. runLaterIfNeeded keeps start and stop on the JavaFX thread,
        // whichever thread changes the flag.
        entry.getConnectedProperty().subscribe((newValue) -> {
            PlatformThread.runLaterIfNeeded(() -> {
                if (newValue) {
                    timer.start();
                } else {
                    timer.stop();
                }
            });
        });
        var view = new ImageView();
        view.imageProperty().bind(imageProperty);

        var stack = new StackPane(view);
        stack.setAlignment(Pos.CENTER);
        var pane = new ScrollPane(stack);
        // The pane shows the stack's focus as its own focused pseudo-class, and focus given to the
        // pane is passed to the stack, where the key handlers are.
        stack.focusedProperty().addListener((change, oldValue, newValue) -> {
            pane.pseudoClassStateChanged(PseudoClass.getPseudoClass("focused"), newValue);
        });
        pane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        pane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        pane.setFitToHeight(true);
        pane.setFitToWidth(true);
        pane.focusedProperty().addListener((c, o, n) -> {
            if (n) {
                stack.requestFocus();
            }
        });
        cursorProperty.addListener((c, o, n) -> {
            pane.setCursor(n);
        });

        // Periodically sync the remote desktop size until the pane is gone
        var ref = new WeakReference<>(pane);
        GlobalTimer.scheduleUntil(Duration.ofMillis(100), false, () -> {
            var r = ref.get();
            if (r == null) {
                return true;
            }

            // When the pane is out of a scene or the client is not running, the tick skips the
            // resize.
            if (r.getScene() == null) {
                return false;
            }

            if (!entry.getClient().isRunning()) {
                return false;
            }

            // Fractional sizes are floored, so 800.7 by 600.2 becomes 800 by 600.
            var w = (int) Math.floor(r.getWidth());
            var h = (int) Math.floor(r.getHeight());
            entry.resize(w, h);
            return false;
        });
        stack.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            stack.requestFocus();
            // The MouseButton ordinal is sent as the button number: PRIMARY is 1, MIDDLE 2 and
            // SECONDARY 3.
            entry.pressMouseButton(e.getButton().ordinal());
            e.consume();
        });
        stack.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
            entry.releaseMouseButton(e.getButton().ordinal());
            e.consume();
        });

        // Coordinates here are relative to the scaled view and are converted to remote image
        // pixels.
        view.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
            entry.moveMouse(toImageX(view, e.getX()), toImageY(view, e.getY()));
            e.consume();
        });

        view.addEventHandler(MouseEvent.MOUSE_MOVED, e -> {
            entry.moveMouse(toImageX(view, e.getX()), toImageY(view, e.getY()));
            e.consume();
        });

        // A filter runs in the capturing phase before any handler, and consuming the event there
        // stops further dispatch of key presses.
        stack.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            entry.sendKeyEvent(e);
            e.consume();
        });
        stack.addEventHandler(KeyEvent.KEY_TYPED, e -> {
            entry.sendKeyEvent(e);
            e.consume();
        });
        stack.addEventHandler(KeyEvent.KEY_RELEASED, e -> {
            entry.sendKeyEvent(e);
            e.consume();
        });

        stack.addEventHandler(ScrollEvent.SCROLL, e -> {
            entry.scrollWheel(e.getDeltaY());
            e.consume();
        });

        var ratio = Bindings.createDoubleBinding(
                () -> {
                    // When no image is set the ratio is 1.0.
                    if (imageProperty.getValue() == null) {
                        return 1.0;
                    }

                    return imageProperty.getValue().getWidth() / imageProperty.getValue().getHeight();
                },
                imageProperty);

        // When the pane is relatively narrower than the image, the width fills the pane; otherwise
        // the height does. Take a 1024 by 768 image (ratio 1.333): in an 800 by 400 pane it shows
        // as 533.3 by 400, and in a 400 by 800 pane as 400 by 300.
        var fitWidth = Bindings.createDoubleBinding(
                () -> {
                    var widthRatio = pane.getWidth() / pane.getHeight();
                    if (widthRatio < ratio.doubleValue()) {
                        return pane.getWidth();
                    } else {
                        return pane.getHeight() * ratio.doubleValue();
                    }
                },
                ratio,
                pane.widthProperty(),
                pane.heightProperty());
        // This uses the same branch test as fitWidth, so both sizes keep the image ratio.
        var fitHeight = Bindings.createDoubleBinding(
                () -> {
                    var widthRatio = pane.getWidth() / pane.getHeight();
                    if (widthRatio < ratio.doubleValue()) {
                        return pane.getWidth() / ratio.doubleValue();
                    } else {
                        return pane.getHeight();
                    }
                },
                ratio,
                pane.widthProperty(),
                pane.heightProperty());

        view.fitWidthProperty().bind(fitWidth);
        view.fitHeightProperty().bind(fitHeight);
        return pane;
    }

    /**
     * Clamps to the shown width and scales to image pixels. With 1024 pixels shown across 533.3,
     * an x of 266.65 maps to 512, and anything past the right edge maps to 1024.
     */
    private static int toImageX(ImageView view, double x) {
        var translatedX = Math.clamp(x, 0, view.getFitWidth());
        return (int) (translatedX * (view.getImage().getWidth() / view.getFitWidth()));
    }

    private static int toImageY(ImageView view, double y) {
        var translatedY = Math.clamp(y, 0, view.getFitHeight());
        return (int) (translatedY * (view.getImage().getHeight() / view.getFitHeight()));
    }
}
