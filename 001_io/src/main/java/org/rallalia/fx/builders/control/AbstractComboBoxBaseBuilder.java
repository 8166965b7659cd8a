/*
 * Configures ComboBoxBase controls. Prompt text and the action handler are passed to apply and
 * return the builder for chaining, while value ends the chain by building the control and
 * returning it.
 */
package org.rallalia.fx.builders.control;

import java.util.Objects;
import java.util.function.Supplier;

import javafx.beans.property.Property;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBoxBase;

import org.rallalia.fx.builders.common.AbstractControlBuilder;

public abstract class AbstractComboBoxBaseBuilder<T, C extends ComboBoxBase<T>, B extends AbstractComboBoxBaseBuilder<T, C, B>> extends AbstractControlBuilder<C, B> {

	protected AbstractComboBoxBaseBuilder(Supplier<C> instantiator, String... styleClasses) {
		super(instantiator, styleClasses);
	}

	public final B promptText(String text) {
		return apply(c -> c.setPromptText(text));
	}

	public final B onAction(EventHandler<ActionEvent> eventHandler) {
		Objects.requireNonNull(eventHandler, "eventHandler");
		return apply(c -> c.setOnAction(eventHandler));
	}

	/**
	 * Builds the node first, then binds its value both ways to property; bindBidirectional first
	 * copies the property's current value into the control, so the caller's value is what shows at
	 * the start.
	 */
	public final C value(Property<T> property) {
		Objects.requireNonNull(property, "property");

		var node = build();
		node.valueProperty().bindBidirectional(property);
		return node;
	}

}
