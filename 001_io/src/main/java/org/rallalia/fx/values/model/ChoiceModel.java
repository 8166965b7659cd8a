package org.rallalia.fx.values.model;

import org.rallalia.fx.values.domain.Domain;

/**
 * Maintains a typed value from a domain of selectable values. This is normally rendered in controls like {@link
 * javafx.scene.control.ChoiceBox ChoiceBox} and {@link javafx.scene.control.ComboBox ComboBox}. The model by default has the
 * domain limited to possible values.
 *
 * @param <T> the type of value inside the domain.
 */
public interface ChoiceModel<T> extends ObjectModel<T> {

    /**
     * Creates a new Model from the {@link Domain#of(Object...) Domain} with possible selectable {@code values}. The default value
     * is set to the first available value or null if empty.
     *
     * @param <T>    the dta type of the possible values.
     * @param values the default for selection of values.
     * @return a new {@code ChoiceModel} instance.
     */
    @SafeVarargs
    static <T> ChoiceModel<T> of(T... values) {
        return of(values.length == 0 ? null : values[0], Domain.of(values));
    }

    /**
     * Creates a new Model from the {@link Domain#of(Object...) Domain} with possible selectable {@code values}. The default value
     * is set to the first in the array.
     *
     * @param <T>          the dta type of the possible values.
     * @param initialValue the initial of default value
     * @param values       the default for selection of values.
     * @return a new {@code ChoiceModel} instance.
     */
    @SafeVarargs
    static <T> ChoiceModel<T> withInitial(T initialValue, T... values) {
        return of(initialValue, Domain.of(values));
    }

    /**
     * Creates a new Model with a given {@code domain}.
     *
     * @param domain the possible selection of values.
     * @param <T>    the value type.
     * @return a new {@code ChoiceModel} instance.
     */
    static <T> ChoiceModel<T> of(Domain<T> domain) {
        return of(null, domain);
    }

    /**
     * Creates a new Model with a given {@code domain} and the initial value being {@code initialValue}.
     *
     * @param initialValue the initial of default value.
     * @param domain       the domain to check for values.
     * @param <T>          the value type.
     * @return a new {@code ChoiceModel} instance.
     */
    static <T> ChoiceModel<T> of(T initialValue, Domain<T> domain) {
        return new SimpleChoiceModel<>(initialValue, domain);
    }
}
