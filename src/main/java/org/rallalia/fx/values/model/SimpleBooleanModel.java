package org.rallalia.fx.values.model;

import org.rallalia.fx.values.domain.Domain;

/**
 * Boolean model whose primitive get reads a blank value as false, so isNull is needed to tell
 * blank from a stored false.
 */
final class SimpleBooleanModel extends AbstractValueModel<Boolean> implements BooleanModel {

    SimpleBooleanModel(Boolean initialValue, Domain<Boolean> domain) {
        super(initialValue, domain);
    }

    @Override
    public boolean isNull() {
        return getRawValue() == null;
    }

    @Override
    public boolean get() {
        return Boolean.TRUE.equals(getRawValue());
    }

    @Override
    public void set(boolean b) {
        // The result of trySet is dropped, so a value the domain refuses leaves the model
        // unchanged.
        trySet(b, Boolean::valueOf);
    }
}
