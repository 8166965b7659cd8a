/*
 * A two-argument function whose apply may throw the checked type E.
 */
package io.miraria.core;

@FunctionalInterface
public interface FailableBiFunction<T, U, R, E extends Throwable> {

    R apply(T t, U u) throws E;
}
