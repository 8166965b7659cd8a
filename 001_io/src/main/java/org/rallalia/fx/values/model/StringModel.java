package org.rallalia.fx.values.model;

import org.rallalia.fx.values.domain.Domain;

public interface StringModel extends ObjectModel<String> {

    /**
     * Creates a new Model which is constrained by a regular expression which will be tested against String values. {@code null}
     * values are not 'tested' against the pattern but do allow a model to indicate that its input is not complete yet. Basically
     * meaning that when the UI is changed in anyway, the underlying value should also filtered on the pattern, only doing this on
     * change and commit events though. This means that this input is allowed then to be invalid but not be applied and leaving
     * state to the UI to determine whatever to still commit or not.
     *
     * @param regex the pattern with the rules for the value.
     * @return {@code DefaultStringModel} instance.
     */
    static StringModel regex(String regex) {
        return of(Domain.regex(regex));
    }

    /**
     * Creates a new Model with {@code null} as default and initial value and with non-nullable domain.
     *
     * @return a new {@code StringModel} instance.
     */
    static StringModel of() {
        return of((String) null);
    }

    /**
     * Creates a new Model with a given initial value and the default domain which is non-null.
     *
     * @param initialValue the default and initial value.
     * @return a new {@code StringModel} instance.
     */
    static StringModel of(String initialValue) {
        return of(initialValue, Domain.nonNull());
    }

    /**
     * Creates a nullable Model with {@code null} as default and initial value and nullable type safe domain.
     *
     * @return a new {@code StringModel} instance.
     */
    static StringModel nullable() {
        return nullable((String) null);
    }

    /**
     * Creates a nullable Model with a given default and initial value and {@link Domain#any()}.
     *
     * @param initialValue the default and initial value.
     * @return a new {@code StringModel} instance.
     */
    static StringModel nullable(String initialValue) {
        return of(initialValue, Domain.any());
    }

    /**
     * Creates a new Model with {@code null} as default and initial value and a given {@link Domain}.
     *
     * @param domain the possible selection of values.
     * @return a new {@code StringModel} instance.
     */
    static StringModel of(Domain<String> domain) {
        return of(null, domain);
    }

    /**
     * Creates a new Model with a given initial value and Domain.
     *
     * @param initialValue the default and initial value.
     * @param domain       the domain to check for values.
     * @return a new {@code StringModel} instance.
     */
    static StringModel of(String initialValue, Domain<String> domain) {
        return new SimpleStringModel(initialValue, domain);
    }

}
