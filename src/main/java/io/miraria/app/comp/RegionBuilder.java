/*
 * Turns region-making lambdas into builders. The of factory wraps a supplier in an anonymous
 * subclass whose createBase calls it. Every other factory passes a lambda to of that makes a new
 * region on each call, so building twice gives two separate regions.
 */
package io.miraria.app.comp;

import java.util.function.Supplier;

import javafx.geometry.Orientation;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * A builder of a region of a specific type, with factories for the common small regions.
 *
 * @param <T> the type of the region
 */
public abstract class RegionBuilder<T extends Region> extends Comp<T> {

    public static <R extends Region> RegionBuilder<R> of(Supplier<R> supplier) {
        return new RegionBuilder<>() {
            @Override
            protected R createBase() {
                return supplier.get();
            }
        };
    }

    public static RegionBuilder<Region> empty() {
        return of(() -> {
            var r = new Region();
            r.getStyleClass().add("empty");
            return r;
        });
    }

    /**
     * Grows to take free width only while its parent is an HBox, since it sets just the HBox grow
     * constraint.
     */
    public static RegionBuilder<Region> hspacer() {
        return of(() -> {
            var r = new Region();
            HBox.setHgrow(r, Priority.ALWAYS);
            return r;
        });
    }

    /**
     * Min, preferred and max width are all set to size, so a size of 8 gives a gap of exactly 8
     * that neither grows nor shrinks.
     */
    public static RegionBuilder<Region> hspacer(double size) {
        return of(() -> {
            var r = new Region();
            r.setMinWidth(size);
            r.setPrefWidth(size);
            r.setMaxWidth(size);
            return r;
        });
    }

    /**
     * The vertical counterpart, which grows only inside a VBox.
     */
    public static RegionBuilder<Region> vspacer() {
        return of(() -> {
            var r = new Region();
            VBox.setVgrow(r, Priority.ALWAYS);
            return r;
        });
    }

    public static RegionBuilder<Region> vspacer(double size) {
        return of(() -> {
            var r = new Region();
            r.setMinHeight(size);
            r.setPrefHeight(size);
            r.setMaxHeight(size);
            return r;
        });
    }

    public static RegionBuilder<Separator> hseparator() {
        return of(() -> new Separator(Orientation.HORIZONTAL));
    }
}
