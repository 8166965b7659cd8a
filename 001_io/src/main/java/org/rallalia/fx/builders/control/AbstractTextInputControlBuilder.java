/*
 * Builds text input controls and ties their text to plain strings, string properties or typed
 * value models. Each model overload builds the control first. It then passes link a printer from
 * model value to text and a parser from text back, and ModelLinker keeps the two in step. A null
 * model value shows as an empty string, and blank text parses to null for the numeric models.
 */
package org.rallalia.fx.builders.control;

import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.property.StringProperty;
import javafx.scene.control.TextInputControl;

import org.rallalia.fx.builders.common.AbstractControlBuilder;
import org.rallalia.fx.values.model.DoubleModel;
import org.rallalia.fx.values.model.IntegerModel;
import org.rallalia.fx.values.model.LongModel;
import org.rallalia.fx.values.model.StringModel;
import org.rallalia.fx.values.model.ValueModel;

public abstract class AbstractTextInputControlBuilder<C extends TextInputControl, B extends AbstractTextInputControlBuilder<C, B>> extends AbstractControlBuilder<C, B> {

	protected AbstractTextInputControlBuilder(Supplier<C> instantiator, String... styleClasses) {
		super(instantiator, styleClasses);
	}

	public final B promptText(String text) {
		return apply(c -> c.setPromptText(text));
	}

	public final B readOnly() {
		return apply(c -> c.setEditable(false));
	}

	public final B value(String initialValue) {
		return apply(c -> c.setText(initialValue));
	}

	public final B value(StringProperty property) {
		return apply(c -> c.textProperty().bindBidirectional(property));
	}

	/**
	 * Integer.parseInt throws NumberFormatException for text such as "12a" or "3000000000".
	 */
	public final C model(IntegerModel model) {
		var node = build();
		link(node, model, v -> Integer.toString(v), AbstractTextInputControlBuilder::parseInt);
		return node;
	}

	public final C model(LongModel model) {
		var node = build();
		link(node, model, v -> Long.toString(v), AbstractTextInputControlBuilder::parseLong);
		return node;
	}

	public final C model(DoubleModel model) {
		var node = build();

		// One DecimalFormat both prints and parses, so both sides use the default locale's
		// grouping and decimal signs; in an English locale 1234.5 prints as "1,234.5" and parses
		// back to 1234.5.
		var formatter = new DecimalFormat();
		link(node, model, formatter::format, s -> parseDouble(formatter, s));

		return node;
	}

	public final C model(StringModel model) {
		var node = build();
		link(node, model, Function.identity(), Function.identity());
		return node;
	}

	/**
	 * Hands ModelLinker a getter for the text, a writer that prints model values, a reader that
	 * parses text, and a hook that subscribes to text changes and runs the given callback on each
	 * change.
	 */
	private <T> void link(C node, ValueModel<T> model, Function<T, String> printer, Function<String, T> parser) {
		ModelLinker.link(node, model,
			node::getText,
			v -> node.setText(v == null ? "" : printer.apply(v)),
			r -> {
				T modelValue = parser.apply(r);

				if (modelValue instanceof String s && s.isBlank() && model.getDomain().allowsNull()) {
					// If an empty string is found, while null is allowed:
					// And blank strings are permitted by the domain, we keep the value assigned.
					// Otherwise, revert back to null.
					@SuppressWarnings("unchecked")
					var cast = (T) s;
					if (!model.getDomain().contains(cast)) {
						return null;
					}
				}

				return modelValue;
			},
			r -> node.textProperty().subscribe((ov, nv) -> r.run()));
	}

	private static Integer parseInt(String input) {
		if (input == null || input.isBlank()) {
			return null;
		}

		return Integer.parseInt(input);
	}

	private static Long parseLong(String input) {
		if (input == null || input.isBlank()) {
			return null;
		}

		return Long.parseLong(input);
	}

	/**
	 * Uses a ParsePosition so partly numeric input is caught: for "12x" the parse stops at index 2
	 * while the length is 3, so it throws.
	 */
	private static Double parseDouble(DecimalFormat formatter, String input) {
		if (input == null || input.isBlank()) {
			return null;
		}

		var pp = new ParsePosition(0);
		var n = formatter.parse(input, pp);

		// Ensure that the full string was parsed.
		if (n != null && pp.getIndex() == input.length()) {
			return n.doubleValue();
		}

		throw new NumberFormatException("Unable to parse: " + input);
	}

}
