/*
 * Builds SVGPath shapes: content and fillRule chain their settings through apply, while of builds
 * a node and then sets its path content directly.
 */
package org.rallalia.fx.builders.shape;

import javafx.scene.shape.FillRule;
import javafx.scene.shape.SVGPath;

import org.rallalia.fx.builders.common.AbstractShapeBuilder;

/**
 * Builder for {@link SVGPath} instances.
 */
public final class SVGPathBuilder extends AbstractShapeBuilder<SVGPath, SVGPathBuilder> {

    public SVGPathBuilder(String... styleClasses) {
        super(SVGPath::new, styleClasses);
    }

    public SVGPathBuilder content(String path) {
        return apply(c -> c.setContent(path));
    }

    public SVGPathBuilder fillRule(FillRule fillRule) {
        return apply(c -> c.setFillRule(fillRule));
    }

    /**
     * The path is set on the node after build returns, so it is applied last.
     */
    public SVGPath of(String path) {
        var node = build();
        node.setContent(path);

        return node;
    }
}
