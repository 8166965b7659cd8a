package org.rallalia.fx.values.model;

import org.rallalia.fx.values.domain.Domain;

public interface LongModel extends ValueModel<Long> {

    /**
     * Creates a new Model with range from {@code min} to {@code max} with the {@code min} value being the default and initial
     * value.
     *
     * @param min the minimum for the domain.
     * @param max the maximum for the domain.
     * @return a new {@code LongModel} instance.
     */
    static LongModel of(long min, long max) {
        return of(min, Domain.bounded(min, max));
    }

    /**
     * Creates a nullable Model with range from {@code min} to {@code max}. The default and initial value is {@code null}.
     *
     * @param min the minimum for the domain.
     * @param max the maximum for the domain.
     * @return a new {@code LongModel} instance.
     */
    static LongModel ofNullable(long min, long max) {
        return of(null, Domain.bounded(min, max).nullable());
    }

    /**
     * Creates a new Model with a given initial value and Domain.
     *
     * @param initialValue the default and initial value.
     * @param domain       the domain to check for values.
     * @return a new {@code LongModel} instance.
     */
    static LongModel of(Long initialValue, Domain<Long> domain) {
        return new SimpleLongModel(initialValue, domain);
    }

    /**
     * Indicates if the value is {@code null}.
     *
     * @return {@code true} if the value is {@code null}.
     */
    boolean isNull();

    /**
     * Retrieves the value or {@code 0} if the underlying value is {@code null}.
     *
     * @return the value or {@code 0}.
     */
    long get();

    /**
     * Sets the value to {@code l} if it passes {@link #trySet(Object,Function)} with {@link Long#valueOf(long)}.
     *
     * @param l the value to set
     */
    void set(long l);
}
