package org.rallalia.fx.values.model;

import org.rallalia.fx.values.domain.Domain;

/**
 * Maintains a typed value from a {@link ObjectModel#getDomain() Domain}. The model by default has the domain limited to possible
 * values.
 *
 * @param <T> the type of value inside the domain.
 */
public interface ObjectModel<T> extends ValueModel<T> {

    /**
     * Creates a new Model with {@code null} as default and initial value and with non-nullable domain.
     *
     * @param <T> the dta type of the possible values.
     * @return a new {@code ObjectModel} instance.
     */
    static <T> ObjectModel<T> of() {
        return of((T) null);
    }

    /**
     * Creates a new Model with a given initial value and the default domain which is non-null.
     *
     * @param <T>          the dta type of the possible values.
     * @param initialValue the default and initial value.
     * @return a new {@code ObjectModel} instance.
     */
    static <T> ObjectModel<T> of(T initialValue) {
        return of(initialValue, Domain.nonNull());
    }

    /**
     * Creates a nullable Model with {@code null} as default and initial value and nullable type safe domain.
     *
     * @param <T> the dta type of the possible values.
     * @return a new {@code ObjectModel} instance.
     */
    static <T> ObjectModel<T> nullable() {
        return nullable(null);
    }

    /**
     * Creates a nullable Model with a given default and initial value and {@link Domain#any()}.
     *
     * @param <T>          the dta type of the possible values.
     * @param initialValue the default and initial value.
     * @return a new {@code ObjectModel} instance.
     */
    static <T> ObjectModel<T> nullable(T initialValue) {
        return of(initialValue, Domain.any());
    }

    /**
     * Creates a new Model with {@code null} as default and initial value and a given {@link Domain}.
     *
     * @param <T>    the dta type of the possible values.
     * @param domain the possible selection of values.
     * @return a new {@code ObjectModel} instance.
     */
    static <T> ObjectModel<T> of(Domain<T> domain) {
        return of(null, domain);
    }

    /**
     * Creates a new Model with a given initial value and Domain.
     *
     * @param <T>          the dta type of the possible values.
     * @param initialValue the default and initial value.
     * @param domain       the domain to check for values.
     * @return a new {@code ObjectModel} instance.
     */
    static <T> ObjectModel<T> of(T initialValue, Domain<T> domain) {
        return new SimpleObjectModel<>(initialValue, domain);
    }

    /**
     * Retrieves the value.
     *
     * @return the value.
     */
    T get();

    /**
     * Sets the value to {@code t} if it passes {@link #trySet(Object,Function)} with the identity function.
     *
     * @param t the value to set
     */
    void set(T t);
}
