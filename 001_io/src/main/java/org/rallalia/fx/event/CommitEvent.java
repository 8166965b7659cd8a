/*
 * Defines a COMMIT event type under Event.ANY and an event that always carries it.
 */
package org.rallalia.fx.event;

import javafx.event.Event;
import javafx.event.EventType;

public class CommitEvent extends Event {

    public static final EventType<CommitEvent> COMMIT = new EventType<>(Event.ANY, "COMMIT");

    public CommitEvent() {
        super(COMMIT);
    }
}
