package io.miraria.app.action;

import io.miraria.app.hub.action.AbstractAction;

import lombok.experimental.SuperBuilder;

/**
 * An action that carries all it needs in its own fields, so that it can be built from a launch argument such as a URL.
 */
@SuperBuilder
public abstract class SerializableAction extends AbstractAction {}
