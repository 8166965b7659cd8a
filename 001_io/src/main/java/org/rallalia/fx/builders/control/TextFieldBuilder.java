/*
 * Builds TextField controls using only the text input options it inherits.
 */
package org.rallalia.fx.builders.control;

import javafx.scene.control.TextField;

public final class TextFieldBuilder extends AbstractTextInputControlBuilder<TextField, TextFieldBuilder> {

	public TextFieldBuilder(String... styleClasses) {
		super(TextField::new, styleClasses);
	}

}
