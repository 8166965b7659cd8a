package org.rallalia.fx.builders.pane;

import javafx.scene.layout.HBox;

import org.rallalia.fx.builders.common.AbstractRegionBuilder;
import org.rallalia.fx.builders.internal.Builders;

public final class HBoxBuilder extends AbstractRegionBuilder<HBox, HBoxBuilder> {

    public HBoxBuilder(String... styleClasses) {
        super(styleClasses);
    }

    /**
     * Sets the content.
     *
     * @param nodes The nodes to add.
     * @return The built control.
     */
    public HBox nodes(Object... nodes) {
        return initialize(new HBox(Builders.toNodes(nodes)));
    }

    @Override
    public HBox build() {
        return initialize(new HBox());
    }
}
