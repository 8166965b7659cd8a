/*
 * Builds Path shapes by handing the shared shape builder a Path constructor reference and any
 * style classes.
 */
package org.rallalia.fx.builders.shape;

import javafx.scene.shape.Path;

import org.rallalia.fx.builders.common.AbstractShapeBuilder;

/**
 * Builder for {@link Path} instances.
 */
public final class PathBuilder extends AbstractShapeBuilder<Path, PathBuilder> {

    public PathBuilder(String... styleClasses) {
        super(Path::new, styleClasses);
    }
}
