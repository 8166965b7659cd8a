package org.rallalia.common.function;

/**
 * Runnable variant that is allowed to throw a checked exception.
 *
 * @param <X> the type of the exception
 */
public interface ThrowingRunnable<X extends Throwable> {

	void run() throws X;

}
