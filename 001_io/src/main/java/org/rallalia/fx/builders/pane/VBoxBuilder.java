package org.rallalia.fx.builders.pane;

import javafx.scene.layout.VBox;

import org.rallalia.fx.builders.common.AbstractRegionBuilder;
import org.rallalia.fx.builders.internal.Builders;

/**
 * Builder for {@link VBox} instances.
 */
public final class VBoxBuilder extends AbstractRegionBuilder<VBox, VBoxBuilder> {

    public VBoxBuilder(String... styleClasses) {
        super(styleClasses);
    }

    /**
     * Sets the content.
     *
     * @param nodes The nodes to add.
     * @return The built control.
     */
    public VBox nodes(Object... nodes) {
        return initialize(new VBox(Builders.toNodes(nodes)));
    }

    @Override
    public VBox build() {
        return initialize(new VBox());
    }
}
