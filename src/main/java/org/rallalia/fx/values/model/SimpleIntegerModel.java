package org.rallalia.fx.values.model;

import org.rallalia.fx.values.domain.Domain;

/**
 * Integer model whose primitive get reads a blank value as 0, so isNull is needed to tell blank
 * from a stored 0. Its set keeps a number only if the domain accepts it.
 */
final class SimpleIntegerModel extends AbstractValueModel<Integer> implements IntegerModel {

    SimpleIntegerModel(Integer initialValue, Domain<Integer> domain) {
        super(initialValue, domain);
    }

    @Override
    public boolean isNull() {
        return getRawValue() == null;
    }

    @Override
    public int get() {
        var value = getRawValue();
        return value == null ? 0 : value;
    }

    @Override
    public void set(int i) {
        trySet(i, Integer::valueOf);
    }
}
