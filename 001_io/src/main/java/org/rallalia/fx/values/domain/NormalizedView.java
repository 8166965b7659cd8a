package org.rallalia.fx.values.domain;

/**
 * Indicates that a domain is applicable for stepping but isn't strictly enumerable or ordered, so special care has to be taken
 * to normalize the values when stepping. This is useful for example in a Date Picker where the domain are all the available dates.
 * Stepping a value should then normalize the stepped value to fit inside the domain.
 *
 * @param <T> the type of value in this domain.
 */
public interface NormalizedView<T> extends View<T> {

    /**
     * Normalizes a value to a value (at most as specific as the previous value) that fits inside this discrete domain.
     *
     * @param l the value to normalize.
     * @return the normalized value or null.
     */
    T snap(T l);
}
