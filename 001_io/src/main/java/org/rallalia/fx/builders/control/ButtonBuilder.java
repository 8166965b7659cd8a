/*
 * Builds Button controls and adds a way to mark the button as its scene's default button.
 */
package org.rallalia.fx.builders.control;

import javafx.scene.control.Button;

public final class ButtonBuilder extends AbstractButtonBaseBuilder<Button, ButtonBuilder> {

	public ButtonBuilder(String... styleClasses) {
		super(Button::new, styleClasses);
	}

	public ButtonBuilder defaultButton() {
		return apply(c -> c.setDefaultButton(true));
	}

}
