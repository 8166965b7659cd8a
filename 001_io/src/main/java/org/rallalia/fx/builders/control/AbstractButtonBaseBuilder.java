/*
 * Adds action-handler setup to builders of ButtonBase controls, on top of the labeled-control
 * options they inherit. Each method rejects a null handler at once, then passes a setter lambda to
 * apply and returns the builder type B so calls can be chained.
 */
package org.rallalia.fx.builders.control;

import java.util.Objects;
import java.util.function.Supplier;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ButtonBase;

import org.rallalia.fx.builders.common.NodeEventHandler;

public abstract class AbstractButtonBaseBuilder<C extends ButtonBase, B extends AbstractButtonBaseBuilder<C, B>> extends AbstractLabeledBuilder<C, B> {

	protected AbstractButtonBaseBuilder(Supplier<C> instantiator, String... styleClasses) {
		super(instantiator, styleClasses);
	}

	public final B onAction(EventHandler<ActionEvent> eventHandler) {
		Objects.requireNonNull(eventHandler, "eventHandler");
		return apply(c -> c.setOnAction(eventHandler));
	}

	/**
	 * Wraps the handler so it gets the control c along with each ActionEvent.
	 */
	public final B onAction(NodeEventHandler<C, ActionEvent> eventHandler) {
		Objects.requireNonNull(eventHandler, "eventHandler");
		return apply(c -> c.setOnAction(e -> eventHandler.handle(c, e)));
	}

}
