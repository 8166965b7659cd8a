/*
 * Builds ToggleButton controls that can start selected and join a ToggleGroup; within one group at
 * most one button is selected at a time.
 */
package org.rallalia.fx.builders.control;

import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;

public final class ToggleButtonBuilder extends AbstractButtonBaseBuilder<ToggleButton, ToggleButtonBuilder> {

	public ToggleButtonBuilder(String... styleClasses) {
		super(ToggleButton::new, styleClasses);
	}

	public ToggleButtonBuilder selected() {
		return apply(c -> c.setSelected(true));
	}

	public ToggleButtonBuilder toggleGroup(ToggleGroup group) {
		return apply(c -> c.setToggleGroup(group));
	}

}
