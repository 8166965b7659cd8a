/*
 * Builds CheckBox controls and ends the chain on the selected state. value binds that state both
 * ways to a BooleanProperty, and model hands it to ModelLinker together with a BooleanModel.
 */
package org.rallalia.fx.builders.control;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.CheckBox;

import org.rallalia.fx.values.model.BooleanModel;

public final class CheckBoxBuilder extends AbstractButtonBaseBuilder<CheckBox, CheckBoxBuilder> {

	public CheckBoxBuilder(String... styleClasses) {
		super(CheckBox::new, styleClasses);
	}

	public CheckBox value(BooleanProperty property) {
		var node = build();
		node.selectedProperty().bindBidirectional(property);
		return node;
	}

	public CheckBox model(BooleanModel model) {
		var node = build();
		ModelLinker.link(node, model, node.selectedProperty());
		return node;
	}

}
