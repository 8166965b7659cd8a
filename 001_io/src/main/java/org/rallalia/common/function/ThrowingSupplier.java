package org.rallalia.common.function;

/**
 * Supplier variant that is allowed to throw a checked exception.
 *
 * @param <R> the type of result supplied by this supplier
 * @param <X> the type of the exception
 */
public interface ThrowingSupplier<R, X extends Throwable> {

	R get() throws X;

}
