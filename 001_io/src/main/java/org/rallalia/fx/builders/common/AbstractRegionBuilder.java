/*
 * Adds Region sizing setters to the node builder base. Each setter wraps the matching Region call
 * in a lambda, passes it to the inherited apply and returns that result as B, the self type, so
 * chained calls keep the concrete builder's type rather than falling back to this abstract one.
 */
package org.rallalia.fx.builders.common;

import javafx.scene.layout.Region;

public abstract class AbstractRegionBuilder<T extends Region, B extends AbstractRegionBuilder<T, B>> extends AbstractNodeBuilder<T, B> {

	/**
	 * The style class names go up to the parent builder unchanged; this class does nothing with
	 * them itself.
	 */
	protected AbstractRegionBuilder(String... styleClasses) {
		super(styleClasses);
	}

	public final B minSize(double w, double h) {
		return apply(region -> region.setMinSize(w, h));
	}

	public final B minWidth(double w) {
		return apply(region -> region.setMinWidth(w));
	}

	public final B minHeight(double h) {
		return apply(region -> region.setMinHeight(h));
	}

	public final B prefSize(double w, double h) {
		return apply(region -> region.setPrefSize(w, h));
	}

	public final B prefWidth(double w) {
		return apply(region -> region.setPrefWidth(w));
	}

	public final B prefHeight(double h) {
		return apply(region -> region.setPrefHeight(h));
	}

	public final B maxSize(double w, double h) {
		return apply(region -> region.setMaxSize(w, h));
	}

	public final B maxWidth(double w) {
		return apply(region -> region.setMaxWidth(w));
	}

	public final B maxHeight(double h) {
		return apply(region -> region.setMaxHeight(h));
	}

}
