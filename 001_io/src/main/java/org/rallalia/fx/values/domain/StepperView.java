package org.rallalia.fx.values.domain;

/**
 * Stepper interface for discrete steppable domains like an event calendar.
 *
 * @param <T> the type of value in this domain.
 */
public interface StepperView<T> extends View<T> {

    /**
     * Steps the given value by the given number of steps in ascending order.
     *
     * @param l     the current value.
     * @param steps the number of steps to make, this can be 0, negative or positive.
     * @return the step location or null if {@code l} is null or is outside of the domain.
     */
    T step(T l, int steps);
}
