package org.rallalia.fx.values.model;

import org.rallalia.fx.values.domain.Domain;

public interface DoubleModel extends ValueModel<Double> {

    /**
     * Creates a new Model with a given initial value and the default domain which is non-null.
     *
     * @param initialValue the default and initial value.
     * @return a new {@code DoubleModel} instance.
     */
    static DoubleModel of(double initialValue) {
        return of(Double.valueOf(initialValue), Domain.nonNull());
    }

    /**
     * Creates a new Model with range from {@code min} to {@code max} with the {@code min} value being the default and initial
     * value.
     *
     * @param min the minimum for the domain.
     * @param max the maximum for the domain.
     * @return a new {@code DoubleModel} instance.
     */
    static DoubleModel range(double min, double max) {
        return of(Double.valueOf(min), Domain.bounded(Double.valueOf(min), Double.valueOf(max)));
    }

    /**
     * Creates a nullable Model with range from {@code min} to {@code max}. The default and initial value is {@code null}.
     *
     * @param min the minimum for the domain.
     * @param max the maximum for the domain.
     * @return a new {@code DoubleModel} instance.
     */
    static DoubleModel nullableRange(double min, double max) {
        return of(null, Domain.bounded(Double.valueOf(min), Double.valueOf(max)).nullable());
    }

    /**
     * Creates a new Model with a given initial value and Domain.
     *
     * @param initialValue the default and initial value.
     * @param domain       the domain to check for values.
     * @return a new {@code DoubleModel} instance.
     */
    static DoubleModel of(Double initialValue, Domain<Double> domain) {
        return new SimpleDoubleModel(initialValue, domain);
    }

    /**
     * Indicates if the value is {@code null}.
     *
     * @return {@code true} if the value is {@code null}.
     */
    boolean isNull();

    /**
     * Retrieves the value or {@code Double.NaN} if the underlying value is {@code null}.
     *
     * @return the value or NaN.
     */
    double get();

    /**
     * Sets the value to {@code l} if it passes {@link #trySet(Object,Function)} with {@link Double#valueOf(double)}.
     *
     * @param l the value to set
     */
    void set(double l);

}
