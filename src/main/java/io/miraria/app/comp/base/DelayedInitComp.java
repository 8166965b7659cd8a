/*
 * Builds a StackPane that holds the component's region once the condition is true. This happens
 * right away if the condition already holds, and otherwise after a repeated check scheduled
 * through GlobalTimer.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.util.GlobalTimer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.layout.StackPane;

/**
 * Shows the region of a component only once a condition holds, for components that need parts of the application
 * that are started later.
 */
public class DelayedInitComp extends RegionBuilder<StackPane> {

    private final BaseRegionBuilder<?, ?> comp;
    private final BooleanSupplier condition;

    public DelayedInitComp(BaseRegionBuilder<?, ?> comp, BooleanSupplier condition) {
        this.comp = comp;
        this.condition = condition;
    }

    @Override
    protected StackPane createBase() {
        var pane = new StackPane();
        pane.getStyleClass().add("delayed-init-comp");
        if (condition.getAsBoolean()) {
            pane.getChildren().add(comp.build());
            return pane;
        }

        // The check returns false while the condition fails and true once the region is queued.
        // The region is then built and added on the JavaFX thread through Platform.runLater.
        GlobalTimer.scheduleUntil(Duration.ofMillis(100), false, () -> {
            if (!condition.getAsBoolean()) {
                return false;
            }

            Platform.runLater(() -> pane.getChildren().setAll(comp.build()));
            return true;
        });
        return pane;
    }
}
