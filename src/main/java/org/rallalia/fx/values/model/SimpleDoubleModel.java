package org.rallalia.fx.values.model;

import org.rallalia.fx.values.domain.Domain;

/**
 * Double model whose primitive get reports a blank value as NaN, and whose set boxes the number
 * and keeps it only if the domain accepts it.
 */
final class SimpleDoubleModel extends AbstractValueModel<Double> implements DoubleModel {

    SimpleDoubleModel(Double initialValue, Domain<Double> domain) {
        super(initialValue, domain);
    }

    @Override
    public boolean isNull() {
        return getRawValue() == null;
    }

    @Override
    public double get() {
        var value = getRawValue();
        return value == null ? Double.NaN : value;
    }

    @Override
    public void set(double l) {
        trySet(l, Double::valueOf);
    }
}
