/*
 * Builder base for combo boxes that adds nothing of its own. It passes the instantiator and style
 * classes up to AbstractComboBoxBaseBuilder.
 */
package org.rallalia.fx.builders.control;

import java.util.function.Supplier;

import javafx.scene.control.ComboBox;

public abstract class AbstractComboBoxBuilder<T, C extends ComboBox<T>, B extends AbstractComboBoxBuilder<T, C, B>> extends AbstractComboBoxBaseBuilder<T, C, B> {

	protected AbstractComboBoxBuilder(Supplier<C> instantiator, String... styleClasses) {
		super(instantiator, styleClasses);
	}

}
