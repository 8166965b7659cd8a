/*
 * Builds ComboBox controls whose list cells and button cell can be replaced.
 */
package org.rallalia.fx.builders.control;

import java.util.Objects;
import java.util.function.Supplier;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;

public final class ComboBoxBuilder<T> extends AbstractComboBoxBuilder<T, ComboBox<T>, ComboBoxBuilder<T>> {

	public ComboBoxBuilder(String... styleClasses) {
		super(ComboBox::new, styleClasses);
	}

	/**
	 * The supplier runs each time the list asks for a cell, and the ListView argument lv is
	 * ignored, so each call must return a new ListCell.
	 */
	public ComboBoxBuilder<T> cellFactory(Supplier<ListCell<T>> cellFactory) {
		Objects.requireNonNull(cellFactory, "cellFactory");
		return apply(c -> c.setCellFactory(lv -> cellFactory.get()));
	}

	public ComboBoxBuilder<T> buttonCell(ListCell<T> cell) {
		return apply(c -> c.setButtonCell(cell));
	}

}
