package org.rallalia.common.function;

/**
 * Consumer variant that is allowed to throw a checked exception.
 *
 * @param <T> the type of the input to the operation
 * @param <X> the type of the exception
 */
public interface ThrowingConsumer<T, X extends Throwable> {

	void accept(T t) throws X;

}
