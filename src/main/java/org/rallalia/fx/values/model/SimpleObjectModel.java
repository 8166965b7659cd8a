package org.rallalia.fx.values.model;

import java.util.function.Function;

import org.rallalia.fx.values.domain.Domain;

/**
 * Object model where get returns the raw value, null included, and set stores a value only when
 * the domain accepts it, keeping the old one otherwise.
 */
class SimpleObjectModel<T> extends AbstractValueModel<T> implements ObjectModel<T> {

    SimpleObjectModel(T initialValue, Domain<T> domain) {
        super(initialValue, domain);
    }

    @Override
    public T get() {
        return getRawValue();
    }

    @Override
    public void set(T t) {
        trySet(t, Function.identity());
    }
}
