/*
 * Builds TabPane controls. add passes apply a lambda that appends one Tab per call, and tabs ends
 * the chain by building the pane and appending the given Tab objects.
 */
package org.rallalia.fx.builders.control;

import java.util.Objects;

import javafx.geometry.Side;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.rallalia.fx.builders.common.AbstractControlBuilder;
import org.rallalia.fx.builders.internal.Builders;

public final class TabPaneBuilder extends AbstractControlBuilder<TabPane, TabPaneBuilder> {

	public TabPaneBuilder(String... styleClasses) {
		super(TabPane::new, styleClasses);
	}

	public TabPaneBuilder side(Side side) {
		return apply(c -> c.setSide(side));
	}

	/**
	 * content is converted with Builders.toNode and must not be null, while title is passed to the
	 * Tab unchecked.
	 */
	public TabPaneBuilder add(String title, Object content) {
		Objects.requireNonNull(content, "content");
		return apply(c -> c.getTabs().add(new Tab(title, Builders.toNode(content))));
	}

	/**
	 * A null array is rejected before any tab is added.
	 */
	public TabPane tabs(Tab... tabs) {
		TabPane tabPane = build();
		tabPane.getTabs().addAll(Objects.requireNonNull(tabs, "tabs"));
		return tabPane;
	}

}
