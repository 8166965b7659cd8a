package org.rallalia.fx.builders.pane;

import java.util.Objects;

import javafx.scene.layout.BorderPane;

import org.rallalia.fx.builders.common.AbstractRegionBuilder;
import org.rallalia.fx.builders.internal.Builders;

/**
 * Builder for {@link BorderPane} instances.
 */
public final class BorderPaneBuilder extends AbstractRegionBuilder<BorderPane, BorderPaneBuilder> {

    /**
     * Default constructor.
     *
     * @param styleClasses Any style classes to add.
     */
    public BorderPaneBuilder(String... styleClasses) {
        super(styleClasses);
    }

    /**
     * Sets the left node.
     *
     * @param node The node to add.
     * @return This instance for chaining.
     */
    public BorderPaneBuilder left(Object node) {
        Objects.requireNonNull(node, "node");
        return apply(c -> c.setLeft(Builders.toNode(node)));
    }

    /**
     * Sets the right node.
     *
     * @param node The node to add.
     * @return This instance for chaining.
     */
    public BorderPaneBuilder right(Object node) {
        Objects.requireNonNull(node, "node");
        return apply(c -> c.setRight(Builders.toNode(node)));
    }

    /**
     * Sets the top node.
     *
     * @param node The node to add.
     * @return This instance for chaining.
     */
    public BorderPaneBuilder top(Object node) {
        Objects.requireNonNull(node, "node");
        return apply(c -> c.setTop(Builders.toNode(node)));
    }

    /**
     * Sets the bottom node.
     *
     * @param node The node to add.
     * @return This instance for chaining.
     */
    public BorderPaneBuilder bottom(Object node) {
        Objects.requireNonNull(node, "node");
        return apply(c -> c.setBottom(Builders.toNode(node)));
    }

    /**
     * Sets the center node.
     *
     * @param node The node to add.
     * @return This instance for chaining.
     */
    public BorderPaneBuilder center(Object node) {
        Objects.requireNonNull(node, "node");
        return apply(c -> c.setCenter(Builders.toNode(node)));
    }

    @Override
    public BorderPane build() {
        return initialize(new BorderPane());
    }
}
