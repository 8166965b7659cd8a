/*
 * Builds ScrollPane controls. The fit options stretch the content to the viewport's width or
 * height, and content ends the chain by building the pane and setting its converted content.
 */
package org.rallalia.fx.builders.control;

import javafx.scene.control.ScrollPane;

import org.rallalia.fx.builders.common.AbstractControlBuilder;
import org.rallalia.fx.builders.internal.Builders;

public final class ScrollPaneBuilder extends AbstractControlBuilder<ScrollPane, ScrollPaneBuilder> {

	public ScrollPaneBuilder(String... styleClasses) {
		super(ScrollPane::new, styleClasses);
	}

	public ScrollPaneBuilder fitToWidth() {
		return apply(c -> c.setFitToWidth(true));
	}

	public ScrollPaneBuilder fitToHeight() {
		return apply(c -> c.setFitToHeight(true));
	}

	public ScrollPane content(Object content) {
		var node = build();
		node.setContent(Builders.toNode(content));
		return node;
	}

}
