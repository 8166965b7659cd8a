/*
 * Minimal builder contract: build returns the configured JavaFX node.
 */
package org.rallalia.fx.builders.common;

import javafx.scene.Node;

public interface NodeBuilder<T extends Node> {

	T build();

}
