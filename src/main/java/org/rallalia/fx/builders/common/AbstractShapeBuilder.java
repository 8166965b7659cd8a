/*
 * Builds shapes from a supplier. Each build call creates a fresh shape, adds the builder's style
 * classes and runs its configuring steps in the order they were added.
 */
package org.rallalia.fx.builders.common;

import java.util.Objects;
import java.util.function.Supplier;

import javafx.scene.shape.Shape;

public abstract class AbstractShapeBuilder<S extends Shape, B extends AbstractShapeBuilder<S, B>> extends AbstractNodeBuilder<S, B> {

	private final Supplier<S> instantiator;

	protected AbstractShapeBuilder(Supplier<S> instantiator, String... styleClasses) {
		super(styleClasses);
		this.instantiator = Objects.requireNonNull(instantiator, "instantiator");
	}

	@Override
	public S build() {
		return initialize(instantiator.get());
	}

}
