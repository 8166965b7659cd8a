package org.rallalia.fx.builders.pane;

import javafx.scene.layout.StackPane;

import org.rallalia.fx.builders.common.AbstractRegionBuilder;
import org.rallalia.fx.builders.internal.Builders;

/**
 * Builder for {@link StackPane} instances.
 */
public final class StackPaneBuilder extends AbstractRegionBuilder<StackPane, StackPaneBuilder> {

    public StackPaneBuilder(String... styleClasses) {
        super(styleClasses);
    }

    /**
     * Sets the content.
     *
     * @param nodes The nodes to add.
     * @return The built control.
     */
    public StackPane nodes(Object... nodes) {
        return initialize(new StackPane(Builders.toNodes(nodes)));
    }

    @Override
    public StackPane build() {
        return initialize(new StackPane());
    }
}
