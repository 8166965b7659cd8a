package org.rallalia.fx.builders.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.scene.Node;

public abstract class AbstractNodeBuilder<T extends Node, B extends AbstractNodeBuilder<T, B>> implements NodeBuilder<T> {

	private final List<String> styleClasses;
	private final List<Consumer<? super T>> configurers = new ArrayList<>();

	protected AbstractNodeBuilder(String... styleClasses) {
		this.styleClasses = List.of(styleClasses);
	}

	/**
	 * Adds a step that configures every node this builder builds, in the order the steps were added.
	 *
	 * @param configurer the step.
	 * @return this builder.
	 */
	@SuppressWarnings("unchecked")
	public final B apply(Consumer<? super T> configurer) {
		configurers.add(Objects.requireNonNull(configurer, "configurer"));
		return (B) this;
	}

	/**
	 * Adds the style classes to {@code node} and runs every configuring step on it.
	 *
	 * @param node the new node.
	 * @return {@code node}.
	 */
	protected final T initialize(T node) {
		node.getStyleClass().addAll(styleClasses);

		for (var configurer : configurers) {
			configurer.accept(node);
		}

		return node;
	}

}
