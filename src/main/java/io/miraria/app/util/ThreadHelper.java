package io.miraria.app.util;

import io.miraria.core.FailableRunnable;

import java.util.concurrent.ThreadFactory;

/**
 * Starts background work. Asynchronous work runs on virtual threads; a failure of failable work is
 * passed to the uncaught exception handler of the thread it ran on.
 */
public final class ThreadHelper {

    private static final ThreadFactory ASYNC_FACTORY =
            Thread.ofVirtual().name("async-", 0).factory();

    private ThreadHelper() {}

    public static void sleep(long millis) {
        if (millis <= 0) {
            return;
        }

        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void runAsync(Runnable r) {
        ASYNC_FACTORY.newThread(r).start();
    }

    public static void runFailableAsync(FailableRunnable<Throwable> r) {
        runAsync(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                var thread = Thread.currentThread();
                thread.getUncaughtExceptionHandler().uncaughtException(thread, t);
            }
        });
    }

    public static Thread createPlatformThread(String name, boolean daemon, Runnable r) {
        return Thread.ofPlatform().name(name).daemon(daemon).unstarted(r);
    }
}
