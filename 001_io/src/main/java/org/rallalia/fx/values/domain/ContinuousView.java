package org.rallalia.fx.values.domain;

/**
 * Indicates an ordered domain with an interpolation between the extremas.
 *
 * @param <T> the type of value in this domain.
 */
public interface ContinuousView<T extends Number> extends View<T> {

    /**
     * Retrieves the value at the given position or null if the domain is blank.
     *
     * @param position the position in the continuous range. This means 0 == the lowest value and 1.0 == the highest value.
     * @return the value or null if the domain is blank.
     */
    T get(double position);

    /**
     * Determines the position where the value is located proportionally to the full range of values where 0 == the lowest value and
     * 1.0 == the highest value.
     *
     * @param value the value.
     * @return the relative location of the value inside the whole range.
     */
    double fractionOf(T value);
}
