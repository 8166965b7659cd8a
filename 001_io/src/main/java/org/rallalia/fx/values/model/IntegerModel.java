package org.rallalia.fx.values.model;

import org.rallalia.fx.values.domain.Domain;

public interface IntegerModel extends ValueModel<Integer> {

    /**
     * Creates a new Model with {@code 0} as default and initial value and with non-nullable domain from {@code
     * Integer.MIN_VALUE} to {@code Integer.MAX_VALUE}.
     *
     * @return a new {@code IntegerModel} instance.
     */
    static IntegerModel of() {
        return of(0, Domain.nonNull());
    }

    /**
     * Creates a new Model with a given initial value and the default domain which is non-null.
     *
     * @param initialValue the default and initial value.
     * @return a new {@code IntegerModel} instance.
     */
    static IntegerModel of(int initialValue) {
        return of(initialValue, Domain.nonNull());
    }

    /**
     * Creates a new Model with range from {@code min} to {@code max} with the {@code min} value being the default and initial
     * value.
     *
     * @param min the minimum for the domain.
     * @param max the maximum for the domain.
     * @return a new {@code IntegerModel} instance.
     */
    static IntegerModel range(int min, int max) {
        return of(min, Domain.bounded(min, max));
    }

    /**
     * Creates a nullable Model with range from {@code min} to {@code max}. The default and initial value is {@code null}.
     *
     * @param min the minimum for the domain.
     * @param max the maximum for the domain.
     * @return a new {@code IntegerModel} instance.
     */
    static IntegerModel nullableRange(int min, int max) {
        return of(null, Domain.bounded(min, max).nullable());
    }

    /**
     * Creates a new Model with a given initial value and Domain.
     *
     * @param initialValue the default and initial value.
     * @param domain       the domain to check for values.
     * @return a new {@code IntegerModel} instance.
     */
    static IntegerModel of(Integer initialValue, Domain<Integer> domain) {
        return new SimpleIntegerModel(initialValue, domain);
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
    int get();

    /**
     * Sets the value to {@code i} if it passes {@link #trySet(Object,Function)} with {@link Integer#valueOf(int)}.
     *
     * @param i the value to set
     */
    void set(int i);
}
