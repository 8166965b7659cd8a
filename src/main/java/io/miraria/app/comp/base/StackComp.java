/*
 * Builds a StackPane whose children are the regions built from the given builders, added in list
 * order, so later entries are drawn above earlier ones.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionBuilder;

import java.util.List;

import javafx.scene.layout.StackPane;

/**
 * Lays out the regions of several builders on top of each other.
 */
public class StackComp extends RegionBuilder<StackPane> {

    private final List<? extends BaseRegionBuilder<?, ?>> comps;

    public StackComp(List<? extends BaseRegionBuilder<?, ?>> comps) {
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list don't
        // reach createBase, and it rejects a null list or null entries.
        this.comps = List.copyOf(comps);
    }

    @Override
    protected StackPane createBase() {
        var pane = new StackPane();
        pane.getStyleClass().add("stack-comp");
        for (var comp : comps) {
            pane.getChildren().add(comp.build());
        }
        // Clicks on transparent parts of the pane pass through to nodes below instead of being
        // caught by the pane's bounds.
        pane.setPickOnBounds(false);
        return pane;
    }
}
