package org.rallalia.fx.builders.control;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.property.Property;
import javafx.css.PseudoClass;
import javafx.scene.Node;

import org.rallalia.fx.values.model.ValueModel;

/**
 * Keeps a node's raw input and a {@link ValueModel} in step. Input the model refuses is left in the node, which then shows the
 * {@code :invalid} pseudo class, as it does while the model itself is invalid.
 */
final class ModelLinker {

	static final PseudoClass INVALID = PseudoClass.getPseudoClass("invalid");

	/**
	 * Links a node whose input may be incomplete while it is edited, such as text. Refused input is kept until the node loses
	 * focus, then replaced by the model's value.
	 *
	 * @param node            the node.
	 * @param model           the model.
	 * @param rawGetter       reads the node's input.
	 * @param rawSetter       shows a model value in the node.
	 * @param parser          converts the input to a model value; may throw when the input cannot be converted.
	 * @param rawChangeSource registers a callback to run whenever the input changes.
	 */
	static <R, T> void link(Node node, ValueModel<T> model, Supplier<R> rawGetter, Consumer<T> rawSetter, Function<R, T> parser, Consumer<Runnable> rawChangeSource) {
		var link = new Link<>(node, model, rawGetter, rawSetter, parser, false);
		link.push();
		rawChangeSource.accept(link::rawChanged);
		node.focusedProperty().subscribe(focused -> {
			if (!focused && link.refused) {
				link.push();
			}
		});
		link.listen();
	}

	/**
	 * Links a property of a node, such as a selected state. Refused values are reverted at once.
	 *
	 * @param node     the node.
	 * @param model    the model.
	 * @param property the property holding the node's input.
	 */
	static <T> void link(Node node, ValueModel<T> model, Property<T> property) {
		var link = new Link<>(node, model, property::getValue, property::setValue, Function.identity(), true);
		link.push();
		property.subscribe(link::rawChanged);
		link.listen();
	}

	private static final class Link<R, T> {

		private final Node node;
		private final ValueModel<T> model;
		private final Supplier<R> rawGetter;
		private final Consumer<T> rawSetter;
		private final Function<R, T> parser;
		private final boolean revertAtOnce;

		private boolean updating;
		private boolean refused;

		Link(Node node, ValueModel<T> model, Supplier<R> rawGetter, Consumer<T> rawSetter, Function<R, T> parser, boolean revertAtOnce) {
			this.node = node;
			this.model = model;
			this.rawGetter = rawGetter;
			this.rawSetter = rawSetter;
			this.parser = parser;
			this.revertAtOnce = revertAtOnce;
		}

		void listen() {
			model.subscribe(this::modelChanged);
			model.valid().subscribe(this::updateState);
		}

		void rawChanged() {
			var raw = rawGetter.get();

			if (updating) {
				return;
			}

			updating = true;
			try {
				refused = !model.trySet(raw, parser);
			} finally {
				updating = false;
			}

			if (refused && revertAtOnce) {
				push();
			} else {
				updateState();
			}
		}

		void modelChanged() {
			var value = model.getRawValue();

			if (!updating) {
				push(value);
			}
		}

		void push() {
			push(model.getRawValue());
		}

		private void push(T value) {
			updating = true;
			try {
				rawSetter.accept(value);
				refused = false;
			} finally {
				updating = false;
			}

			updateState();
		}

		private void updateState() {
			node.pseudoClassStateChanged(INVALID, refused || model.isInvalid());
		}
	}

	private ModelLinker() {
	}

}
