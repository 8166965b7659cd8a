/*
 * Supplies text, wrapping and graphic options for Labeled controls. Each option is passed to apply
 * as a lambda on the control and returns B for chaining.
 */
package org.rallalia.fx.builders.control;

import java.util.Objects;
import java.util.function.Supplier;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.Labeled;

import org.rallalia.fx.builders.common.AbstractControlBuilder;
import org.rallalia.fx.builders.internal.Builders;

public abstract class AbstractLabeledBuilder<C extends Labeled, B extends AbstractLabeledBuilder<C, B>> extends AbstractControlBuilder<C, B> {

	protected AbstractLabeledBuilder(Supplier<C> instantiator, String... styleClasses) {
		super(instantiator, styleClasses);
	}

	public final B text(String text) {
		return apply(c -> c.setText(text));
	}

	/**
	 * Binds the text one way, so the label then follows value, and a later setText on that label
	 * throws.
	 */
	public final B text(ObservableValue<String> value) {
		return apply(c -> c.textProperty().bind(value));
	}

	public final B wrapText() {
		return apply(c -> c.setWrapText(true));
	}

	/**
	 * null is rejected here, before the object reaches apply and Builders.toNode.
	 */
	public final B graphic(Object graphic) {
		Objects.requireNonNull(graphic, "graphic");
		return apply(c -> c.setGraphic(Builders.toNode(graphic)));
	}

}
