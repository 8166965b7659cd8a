/*
 * Builds controls from a supplier. Each build call creates a fresh control from the instantiator,
 * which must not be null, and returns it after the inherited initialize step.
 */
package org.rallalia.fx.builders.common;

import java.util.Objects;
import java.util.function.Supplier;

import javafx.scene.control.Control;

public abstract class AbstractControlBuilder<C extends Control, B extends AbstractControlBuilder<C, B>> extends AbstractRegionBuilder<C, B> {

	private final Supplier<C> instantiator;

	protected AbstractControlBuilder(Supplier<C> instantiator, String... styleClasses) {
		super(styleClasses);
		this.instantiator = Objects.requireNonNull(instantiator, "instantiator");
	}

	@Override
	public C build() {
		return initialize(instantiator.get());
	}

}
