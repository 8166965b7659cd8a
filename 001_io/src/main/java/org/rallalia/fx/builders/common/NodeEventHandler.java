/*
 * Event callback that receives the typed source node alongside the event.
 */
package org.rallalia.fx.builders.common;

import javafx.event.Event;
import javafx.scene.Node;

public interface NodeEventHandler<N extends Node, E extends Event> {

	void handle(N node, E event);

}
