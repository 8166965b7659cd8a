/*
 * A runnable whose run may throw a checked exception of type E.
 */
package io.miraria.core;

@FunctionalInterface
public interface FailableRunnable<E extends Throwable> {

    void run() throws E;
}
