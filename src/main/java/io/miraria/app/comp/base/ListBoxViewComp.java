/*
 * Builds a vertical box inside a scroll pane, with one region for each item that is in the shown
 * list and also in the all list. The fill step rebuilds every child from scratch and runs once at
 * build time and again on each change of the shown list. A change to the all list alone does not
 * trigger a rebuild.
 */
package io.miraria.app.comp.base;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.platform.PlatformThread;

import java.util.ArrayList;
import java.util.function.Function;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

/**
 * A scrolled list of the regions built for the shown items, rebuilt whenever the list changes.
 */
public class ListBoxViewComp<T> extends RegionBuilder<ScrollPane> {

    private final ObservableList<T> shown;
    private final ObservableList<T> all;
    private final Function<T, BaseRegionBuilder<?, ?>> compFunction;
    private final boolean scrollBar;

    public ListBoxViewComp(
            ObservableList<T> shown,
            ObservableList<T> all,
            Function<T, BaseRegionBuilder<?, ?>> compFunction,
            boolean scrollBar) {
        this.shown = shown;
        this.all = all;
        this.compFunction = compFunction;
        this.scrollBar = scrollBar;
    }

    @Override
    protected ScrollPane createBase() {
        var box = new VBox();
        box.getStyleClass().add("list-box-content");
        box.setSpacing(5);
        Runnable fill = () -> {
            var regions = new ArrayList<Node>();
            // The loop iterates a copy, so a change to the shown list while regions are being
            // built does not disturb it. Items missing from all are skipped: shown [a, b, c] with
            // all [a, c] gives two regions. Every pass calls compFunction again and builds new
            // regions.
            for (var item : new ArrayList<>(shown)) {
                if (all.contains(item)) {
                    regions.add(compFunction.apply(item).build());
                }
            }
            // setAll swaps in the whole new child list in one step instead of removing and adding
            // one child at a time.
            box.getChildren().setAll(regions);
        };
        fill.run();
        // Any change, whether an add, remove, permutation or replace, leads to a full rebuild on
        // the FX thread.
        shown.addListener((ListChangeListener<? super T>) c -> PlatformThread.runLaterIfNeeded(fill));

        var scroll = new ScrollPane(box);
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("list-box-view-comp");
        if (!scrollBar) {
            scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        }
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        return scroll;
    }
}
