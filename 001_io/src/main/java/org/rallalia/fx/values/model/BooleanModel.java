package org.rallalia.fx.values.model;

import org.rallalia.fx.values.domain.Domain;

/**
 * Maintains a Boolean typed value. This is normally rendered as a Toggle or Checkbox.
 */
public interface BooleanModel extends ValueModel<Boolean> {

    /**
     * Creates a new Model with {@code false} as default and initial value.
     *
     * @return a new {@code BooleanModel} instance.
     */
    static BooleanModel of() {
        return of(false);
    }

    /**
     * Creates a new Model with {@code initialValue} as default and initial value with a {@link Domain#of(Object[]) Domain of true,
     * false}.
     *
     * @param initialValue the default and initial value.
     * @return a new {@code BooleanModel} instance.
     */
    static BooleanModel of(boolean initialValue) {
        return of(initialValue, Domain.of(false, true));
    }

    /**
     * Creates a new Model with a given initial value and Domain.
     *
     * @param initialValue the default and initial value.
     * @param domain       the domain to check for values.
     * @return a new {@code BooleanModel} instance.
     */
    static BooleanModel of(boolean initialValue, Domain<Boolean> domain) {
        return new SimpleBooleanModel(initialValue, domain);
    }

    /**
     * Indicates if the value is {@code null}.
     *
     * @return {@code true} if the value is {@code null}.
     */
    boolean isNull();

    /**
     * Retrieves the value or {@code false} if the underlying value is {@code null}.
     *
     * @return the value or {@code false}.
     */
    boolean get();

    /**
     * Sets the value to {@code b} if it passes {@link #trySet(Object,Function)} with {@link Boolean#valueOf(boolean)}.
     *
     * @param b the value to set
     */
    void set(boolean b);
}
