/*
 * Base for long-running sessions that tell listeners when they start or stop, and can watch
 * themselves with a background alive check. startAliveListener's daemon thread calls
 * checkAliveQuiet every five seconds and, on the first failure, stops the session and reports it
 * as not running. A generation counter, bumped by each new listener and by stopDeliberately, makes
 * older check threads exit without reporting.
 */
package io.miraria.app.ext;

import io.miraria.app.issue.ErrorEventFactory;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Session {

    private static final Duration ALIVE_CHECK_INTERVAL = Duration.ofSeconds(5);

    /**
     * Copy-on-write, so listeners can be added while another thread is notifying them.
     */
    private final List<SessionListener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicInteger aliveListenerGeneration = new AtomicInteger();
    private volatile boolean stopRequested;

    protected final SessionListener listener = running -> {
        for (var l : listeners) {
            l.onStateChange(running);
        }
    };

    public void addListener(SessionListener l) {
        listeners.add(l);
    }

    public abstract boolean isRunning();

    public abstract void start() throws Exception;

    public abstract void stop() throws Exception;

    public abstract boolean checkAlive() throws Exception;

    public boolean checkAliveQuiet() {
        try {
            return checkAlive();
        } catch (Exception ex) {
            // A check that throws counts as dead; the exception goes to the error handler marked
            // as expected and omitted.
            ErrorEventFactory.fromThrowable(ex).omit().expected().handle();
            return false;
        }
    }

    public void stopDeliberately() throws Exception {
        stopRequested = true;
        // Bumping the generation makes any running check thread see a mismatch and exit, so a
        // deliberate stop is not reported as a death.
        aliveListenerGeneration.incrementAndGet();
        stop();
    }

    protected void handleSessionDeath() {
        try {
            stop();
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).omit().handle();
        }
        listener.onStateChange(false);
    }

    protected void startAliveListener() {
        stopRequested = false;
        var generation = aliveListenerGeneration.incrementAndGet();
        Thread.ofPlatform()
                .daemon()
                .name("Session alive check")
                .start(() -> {
                    while (true) {
                        try {
                            Thread.sleep(ALIVE_CHECK_INTERVAL);
                        } catch (InterruptedException e) {
                            return;
                        }

                        // This is checked only after each sleep, so a stop can take up to five
                        // seconds to end the thread.
                        if (stopRequested || aliveListenerGeneration.get() != generation) {
                            return;
                        }

                        if (!checkAliveQuiet()) {
                            // Checked again because a deliberate stop can arrive while
                            // checkAliveQuiet runs; only a current, unstopped listener reports the
                            // death.
                            if (!stopRequested && aliveListenerGeneration.get() == generation) {
                                handleSessionDeath();
                            }
                            return;
                        }
                    }
                });
    }

    @FunctionalInterface
    public interface SessionListener {

        void onStateChange(boolean running);
    }
}
