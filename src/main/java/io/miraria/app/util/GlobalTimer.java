/*
 * Runs delayed and repeating tasks on one shared daemon thread, which is created on first use and
 * again after reset has shut it down. Exceptions thrown by tasks are reported through
 * ErrorEventFactory instead of silently ending the scheduled work.
 */
package io.miraria.app.util;

import io.miraria.app.issue.ErrorEventFactory;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public final class GlobalTimer {

    private static ScheduledExecutorService executor;

    private GlobalTimer() {}

    private static synchronized ScheduledExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                var thread = new Thread(r, "global-timer");
                thread.setDaemon(true);
                return thread;
            });
        }
        return executor;
    }

    /**
     * shutdownNow interrupts the running task and drops the queued ones; the next delay or
     * scheduleUntil call starts a fresh executor.
     */
    public static synchronized void reset() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public static ScheduledFuture<?> delay(Runnable runnable, Duration delay) {
        return getExecutor().schedule(() -> runSafe(runnable), delay.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Repeats task with interval between runs until it returns true or throws; runImmediately
     * starts the first run with no delay.
     */
    public static ScheduledFuture<?> scheduleUntil(Duration interval, boolean runImmediately, Supplier<Boolean> task) {
        var future = new AtomicReference<ScheduledFuture<?>>();
        // The first run can start before scheduleWithFixedDelay returns. It locks on future and
        // waits until the reference is set before cancelling, and without that wait it could read
        // null.
        synchronized (future) {
            future.set(getExecutor().scheduleWithFixedDelay(
                    () -> {
                        boolean done;
                        try {
                            done = task.get();
                        } catch (Throwable t) {
                            ErrorEventFactory.fromThrowable(t).omit().handle();
                            // A throwing task counts as finished, so a failure is not repeated at
                            // every interval.
                            done = true;
                        }
                        if (done) {
                            synchronized (future) {
                                future.get().cancel(false);
                            }
                        }
                    },
                    runImmediately ? 0 : interval.toMillis(),
                    interval.toMillis(),
                    TimeUnit.MILLISECONDS));
        }
        return future.get();
    }

    private static void runSafe(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {
            ErrorEventFactory.fromThrowable(t).omit().handle();
        }
    }
}
