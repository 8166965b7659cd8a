/*
 * Builds a VBox holding the regions of the given builders, top to bottom in list order, separated
 * by a configurable gap.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionBuilder;

import java.util.List;

import javafx.scene.layout.VBox;

/**
 * Lays out the regions of several builders below each other.
 */
public class VerticalComp extends RegionBuilder<VBox> {

    private final List<BaseRegionBuilder<?, ?>> entries;
    /**
     * Defaults to 0. The chaining setter has to run before building to take effect.
     */
    private double spacing;

    public VerticalComp(List<? extends BaseRegionBuilder<?, ?>> comps) {
        // List.copyOf takes an unmodifiable snapshot and rejects a null list or null entries.
        this.entries = List.copyOf(comps);
    }

    public VerticalComp spacing(double spacing) {
        this.spacing = spacing;
        return this;
    }

    @Override
    protected VBox createBase() {
        var box = new VBox();
        box.getStyleClass().add("vertical-comp");
        box.setSpacing(spacing);
        for (var entry : entries) {
            box.getChildren().add(entry.build());
        }
        return box;
    }
}
