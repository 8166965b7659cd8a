package org.rallalia.fx.builders.internal;

import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.control.Label;

import org.rallalia.fx.builders.common.NodeBuilder;

/**
 * Turns the content given to builders into nodes: a {@link Node} is used as is, a {@link NodeBuilder} is built and a
 * {@link String} becomes a {@link Label}.
 */
public final class Builders {

    public static Node toNode(Object content) {
        Objects.requireNonNull(content, "content");

        return switch (content) {
            case Node node -> node;
            case NodeBuilder<?> builder -> builder.build();
            case String text -> new Label(text);
            default -> throw new IllegalArgumentException("Not a node, node builder or string: " + content.getClass().getName());
        };
    }

    public static Node[] toNodes(Object... contents) {
        Objects.requireNonNull(contents, "contents");

        var nodes = new Node[contents.length];

        for (int i = 0; i < contents.length; i++) {
            nodes[i] = toNode(contents[i]);
        }

        return nodes;
    }

    private Builders() {
    }
}
