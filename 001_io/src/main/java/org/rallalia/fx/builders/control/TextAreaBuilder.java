/*
 * Builds TextArea controls, with the inherited text input options plus wrapping of long lines.
 */
package org.rallalia.fx.builders.control;

import javafx.scene.control.TextArea;

public final class TextAreaBuilder extends AbstractTextInputControlBuilder<TextArea, TextAreaBuilder> {

	public TextAreaBuilder(String... styleClasses) {
		super(TextArea::new, styleClasses);
	}

	public TextAreaBuilder wrapText() {
		return apply(c -> c.setWrapText(true));
	}

}
