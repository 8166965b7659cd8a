package org.rallalia.fx.values.model;

import org.rallalia.fx.values.domain.Domain;

/**
 * Object model for choices that adds nothing to SimpleObjectModel beyond the ChoiceModel type.
 */
final class SimpleChoiceModel<T> extends SimpleObjectModel<T> implements ChoiceModel<T> {

    SimpleChoiceModel(T initialValue, Domain<T> domain) {
        super(initialValue, domain);
    }
}
