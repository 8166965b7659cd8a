/*
 * A consumer whose accept may throw a checked exception of type E.
 */
package io.miraria.core;

@FunctionalInterface
public interface FailableConsumer<T, E extends Throwable> {

    void accept(T t) throws E;
}
