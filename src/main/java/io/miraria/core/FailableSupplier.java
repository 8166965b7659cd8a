/*
 * A supplier whose get may throw any Exception, not a chosen type.
 */
package io.miraria.core;

@FunctionalInterface
public interface FailableSupplier<T> {

    T get() throws Exception;
}
