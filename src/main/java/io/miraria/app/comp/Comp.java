/*
 * Base type of components that produce a JavaFX region. Its static factories hand off to
 * RegionBuilder, createRegion returns the result of build, and descriptor attaches accessibility
 * and focus settings to the built region.
 */
package io.miraria.app.comp;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.scene.control.Separator;
import javafx.scene.layout.Region;

/**
 * A component that creates a region when it is built.
 *
 * @param <T> the type of the region
 */
public abstract class Comp<T extends Region> extends BaseRegionBuilder<T, Comp<T>> {

    public static <R extends Region> Comp<R> of(Supplier<R> supplier) {
        return RegionBuilder.of(supplier);
    }

    public static Comp<Region> empty() {
        return RegionBuilder.empty();
    }

    public static Comp<Region> hspacer() {
        return RegionBuilder.hspacer();
    }

    public static Comp<Region> hspacer(double size) {
        return RegionBuilder.hspacer(size);
    }

    public static Comp<Region> vspacer() {
        return RegionBuilder.vspacer();
    }

    public static Comp<Region> vspacer(double size) {
        return RegionBuilder.vspacer(size);
    }

    public static Comp<Separator> hseparator() {
        return RegionBuilder.hseparator();
    }

    public T createRegion() {
        return build();
    }

    /**
     * Fills a fresh CompDescriptor builder through the given consumer, then hands the finished
     * descriptor's apply method to this builder's apply and returns its result. Fields the
     * consumer leaves unset stay null and are skipped when the descriptor is applied.
     */
    public Comp<T> descriptor(Consumer<CompDescriptor.CompDescriptorBuilder> c) {
        var builder = CompDescriptor.builder();
        c.accept(builder);
        var descriptor = builder.build();
        return apply(descriptor::apply);
    }
}
