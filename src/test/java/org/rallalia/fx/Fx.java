/*
 * Runs a test body on the JavaFX application thread, starting the platform on first use, and waits
 * up to 10 seconds for it. Any throwable from the body is carried back through the AtomicReference
 * and rethrown on the calling thread, so an assertion failure there fails the test.
 */
package org.rallalia.fx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;

import org.rallalia.common.function.ThrowingRunnable;

final class Fx {

	static void run(ThrowingRunnable<?> body) throws Throwable {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
			// started by an earlier test
		}

		var error = new AtomicReference<Throwable>();
		var done = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				body.run();
			} catch (Throwable t) {
				error.set(t);
			} finally {
				done.countDown();
			}
		});

		// A body that blocks past the timeout fails with this message instead of hanging the run.
		assertTrue(done.await(10, TimeUnit.SECONDS), "FX thread timed out");
		if (error.get() != null) {
			throw error.get();
		}
	}

	private Fx() {
	}
}
