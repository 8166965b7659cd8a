/*
 * Builds an HBox that holds the built region of each entry in list order, with the spacing set
 * through spacing.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionBuilder;

import java.util.List;

import javafx.scene.layout.HBox;

/**
 * Lays out the regions of several builders next to each other.
 */
public class HorizontalComp extends RegionBuilder<HBox> {

    private final List<BaseRegionBuilder<?, ?>> entries;
    /**
     * Zero by default. It is read when the box is built, so a change affects only builds made
     * after it.
     */
    private double spacing;

    public HorizontalComp(List<? extends BaseRegionBuilder<?, ?>> comps) {
        // List.copyOf takes a copy and rejects null elements, so later changes to comps have no
        // effect.
        this.entries = List.copyOf(comps);
    }

    public HorizontalComp spacing(double spacing) {
        this.spacing = spacing;
        return this;
    }

    @Override
    protected HBox createBase() {
        var box = new HBox();
        box.getStyleClass().add("horizontal-comp");
        box.setSpacing(spacing);
        for (var entry : entries) {
            box.getChildren().add(entry.build());
        }
        return box;
    }
}
