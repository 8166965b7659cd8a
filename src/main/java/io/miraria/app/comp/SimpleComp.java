package io.miraria.app.comp;

import javafx.scene.layout.Region;

/**
 * A component whose region is created by a single method.
 */
public abstract class SimpleComp extends Comp<Region> {

    @Override
    protected final Region createBase() {
        return createSimple();
    }

    protected abstract Region createSimple();
}
