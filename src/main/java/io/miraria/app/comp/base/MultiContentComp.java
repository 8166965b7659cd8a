/*
 * Stacks the regions of several builders, each visible only while its condition is true, so any
 * number of them can be shown at once. The map is copied into a LinkedHashMap, which keeps the
 * iteration order of the given map. That order is the stacking order, with later entries drawn
 * over earlier ones.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.platform.PlatformThread;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.value.ObservableValue;
import javafx.scene.layout.StackPane;

/**
 * Shows, of several contents, those whose condition holds.
 */
public class MultiContentComp extends RegionBuilder<StackPane> {

    private final boolean requestFocus;
    private final Map<BaseRegionBuilder<?, ?>, ObservableValue<Boolean>> content;
    private final boolean lazy;

    public MultiContentComp(
            boolean requestFocus, Map<BaseRegionBuilder<?, ?>, ObservableValue<Boolean>> content, boolean lazy) {
        this.requestFocus = requestFocus;
        this.content = new LinkedHashMap<>(content);
        this.lazy = lazy;
    }

    @Override
    protected StackPane createBase() {
        var stack = new StackPane();
        stack.getStyleClass().add("multi-content-comp");
        for (var e : content.entrySet()) {
            var region = e.getKey().build();
            var shown = PlatformThread.sync(e.getValue());
            region.visibleProperty().bind(shown);
            // Binding managed as well as visible means hidden regions take no layout space.
            region.managedProperty().bind(shown);
            if (requestFocus) {
                // Each time a condition becomes true, its region asks for focus. subscribe also
                // fires at once, so a region whose condition is already true requests focus during
                // build.
                shown.subscribe(v -> {
                    if (Boolean.TRUE.equals(v)) {
                        region.requestFocus();
                    }
                });
            }
            stack.getChildren().add(region);
        }
        return stack;
    }
}
