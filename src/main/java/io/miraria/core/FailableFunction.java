/*
 * A one-argument function whose apply may throw the checked type E.
 */
package io.miraria.core;

@FunctionalInterface
public interface FailableFunction<T, R, E extends Throwable> {

    R apply(T t) throws E;
}
