/*
 * Wraps a builder's region in a scroll pane that fits its width, with no horizontal bar and a
 * vertical bar shown only when needed. The region is built once per createBase call.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionBuilder;

import javafx.scene.control.ScrollPane;

/**
 * Shows the region of a builder in a vertically scrolling pane that fits its width.
 */
public class ScrollComp extends RegionBuilder<ScrollPane> {

    private final BaseRegionBuilder<?, ?> content;

    public ScrollComp(BaseRegionBuilder<?, ?> content) {
        this.content = content;
    }

    @Override
    protected ScrollPane createBase() {
        var region = content.build();
        var pane = new ScrollPane(region);
        // Fitting to width makes the content take the viewport's width instead of scrolling
        // sideways.
        pane.setFitToWidth(true);
        pane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        pane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        pane.getStyleClass().add("scroll-comp");
        return pane;
    }
}
