/*
 * Builds SplitPane controls with divider positions and an orientation. nodes ends the chain by
 * building the pane and adding the converted nodes as its items in the order given.
 */
package org.rallalia.fx.builders.control;

import javafx.geometry.Orientation;
import javafx.scene.control.SplitPane;

import org.rallalia.fx.builders.common.AbstractControlBuilder;
import org.rallalia.fx.builders.internal.Builders;

public final class SplitPaneBuilder extends AbstractControlBuilder<SplitPane, SplitPaneBuilder> {

	public SplitPaneBuilder(String... styleClasses) {
		super(SplitPane::new, styleClasses);
	}

	/**
	 * Positions are fractions from 0 to 1, one per divider; with three nodes, 0.3 and 0.7 place
	 * the two dividers at 30% and 70% of the pane.
	 */
	public SplitPaneBuilder dividerPositions(double... positions) {
		return apply(c -> c.setDividerPositions(positions));
	}

	public SplitPaneBuilder horizontal() {
		return orientation(Orientation.HORIZONTAL);
	}

	public SplitPaneBuilder vertical() {
		return orientation(Orientation.VERTICAL);
	}

	public SplitPaneBuilder orientation(Orientation orientation) {
		return apply(c -> c.setOrientation(orientation));
	}

	public SplitPane nodes(Object... nodes) {
		var node = build();
		node.getItems().addAll(Builders.toNodes(nodes));
		return node;
	}

}
