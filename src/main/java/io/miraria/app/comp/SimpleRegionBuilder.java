package io.miraria.app.comp;

import javafx.scene.layout.Region;

/**
 * A region builder whose region is created by a single method.
 */
public abstract class SimpleRegionBuilder extends RegionBuilder<Region> {

    @Override
    protected final Region createBase() {
        return createSimple();
    }

    protected abstract Region createSimple();
}
