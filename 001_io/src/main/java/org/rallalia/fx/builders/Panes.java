/*
 * Static entry point for the pane builders. Each method hands its style class names straight to a
 * new builder of the matching layout type, so a caller can start a chain with a call such as vbox
 * or grid.
 */
package org.rallalia.fx.builders;

import org.rallalia.fx.builders.pane.BorderPaneBuilder;
import org.rallalia.fx.builders.pane.GridPaneBuilder;
import org.rallalia.fx.builders.pane.GroupBuilder;
import org.rallalia.fx.builders.pane.HBoxBuilder;
import org.rallalia.fx.builders.pane.StackPaneBuilder;
import org.rallalia.fx.builders.pane.VBoxBuilder;

public class Panes {

	public static StackPaneBuilder stack(String... styleClasses) {
		return new StackPaneBuilder(styleClasses);
	}

	public static HBoxBuilder hbox(String... styleClasses) {
		return new HBoxBuilder(styleClasses);
	}

	public static VBoxBuilder vbox(String... styleClasses) {
		return new VBoxBuilder(styleClasses);
	}

	public static GridPaneBuilder grid(String... styleClasses) {
		return new GridPaneBuilder(styleClasses);
	}

	public static BorderPaneBuilder border(String... styleClasses) {
		return new BorderPaneBuilder(styleClasses);
	}

	public static GroupBuilder group(String... styleClasses) {
		return new GroupBuilder(styleClasses);
	}

	/**
	 * The private constructor stops this holder of static factories from being instantiated.
	 */
	private Panes() {
	}

}
