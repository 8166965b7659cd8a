/*
 * Builds TitledPane controls. title, graphic and uncollapsible set up the header through apply,
 * and content ends the chain by building the pane and setting its converted body.
 */
package org.rallalia.fx.builders.control;

import java.util.Objects;

import javafx.scene.control.TitledPane;

import org.rallalia.fx.builders.common.AbstractControlBuilder;
import org.rallalia.fx.builders.internal.Builders;

public final class TitledPaneBuilder extends AbstractControlBuilder<TitledPane, TitledPaneBuilder> {

	public TitledPaneBuilder(String... styleClasses) {
		super(TitledPane::new, styleClasses);
	}

	public TitledPaneBuilder title(String text) {
		return apply(c -> c.setText(text));
	}

	public TitledPaneBuilder graphic(Object graphic) {
		Objects.requireNonNull(graphic, "graphic");
		return apply(c -> c.setGraphic(Builders.toNode(graphic)));
	}

	/**
	 * Stops the user from collapsing the pane by clicking its title; a TitledPane is collapsible
	 * by default.
	 */
	public TitledPaneBuilder uncollapsible() {
		return apply(c -> c.setCollapsible(false));
	}

	public TitledPane content(Object content) {
		var node = build();
		node.setContent(Builders.toNode(content));
		return node;
	}

}
