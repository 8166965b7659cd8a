package org.rallalia.fx.values.model;

import org.rallalia.fx.values.domain.Domain;

/**
 * Long model whose primitive get reads a blank value as 0L, so isNull tells blank from a stored
 * zero. Its set keeps a number only if the domain accepts it.
 */
final class SimpleLongModel extends AbstractValueModel<Long> implements LongModel {

    SimpleLongModel(Long initialValue, Domain<Long> domain) {
        super(initialValue, domain);
    }

    @Override
    public boolean isNull() {
        return getRawValue() == null;
    }

    @Override
    public long get() {
        var value = getRawValue();
        return value == null ? 0L : value;
    }

    @Override
    public void set(long l) {
        trySet(l, Long::valueOf);
    }
}
