/*
 * Builds a label holding a loading icon, which is visible and spinning only while the show value
 * is true. The optional fontSize consumer sizes the icon before the rotation is attached to it.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.platform.PlatformThread;

import java.util.function.Consumer;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A spinning icon shown while an operation is running.
 */
public class LoadingIconComp extends RegionBuilder<Label> {

    private final ObservableValue<Boolean> show;
    private final Consumer<Node> fontSize;

    public LoadingIconComp(ObservableValue<Boolean> show, Consumer<Node> fontSize) {
        this.show = show;
        this.fontSize = fontSize;
    }

    @Override
    protected Label createBase() {
        var icon = new FontIcon("mdi2l-loading");
        var label = new Label(null, icon);
        label.getStyleClass().add("loading-icon-comp");
        if (fontSize != null) {
            fontSize.accept(icon);
        }

        // One full turn per second, repeated without end at constant speed. The linear
        // interpolator avoids easing in and out at each turn.
        var rotation = new RotateTransition(Duration.seconds(1), icon);
        rotation.setByAngle(360);
        rotation.setCycleCount(Animation.INDEFINITE);
        rotation.setInterpolator(Interpolator.LINEAR);
        // subscribe also runs at once with the current value, so the initial visibility and
        // animation state are set during build.
        PlatformThread.sync(show).subscribe(v -> {
            // A null value counts as false, which hides the icon and stops the rotation.
            var running = Boolean.TRUE.equals(v);
            label.setVisible(running);
            if (running) {
                rotation.play();
            } else {
                rotation.stop();
            }
        });
        return label;
    }
}
