/*
 * Tracks elapsed wall clock time minus the time spent paused, with every method holding the
 * instance lock. Calling start again resets all pauses, so a restarted count down begins fresh.
 */
package io.miraria.app.process;

/**
 * A timeout that only runs once started and that can be paused, for example while a user answers
 * a prompt. countDown() reports whether time is left; an unstarted or paused count down never
 * runs out.
 */
public final class CountDown {

    private long timeoutMillis;
    private long startedAt;
    private long pausedAt;
    private long pausedMillis;
    private boolean active;
    private boolean paused;

    private CountDown() {}

    public static CountDown of() {
        return new CountDown();
    }

    public synchronized CountDown start(long millis) {
        this.timeoutMillis = millis;
        this.startedAt = System.currentTimeMillis();
        this.pausedMillis = 0;
        this.paused = false;
        this.active = true;
        return this;
    }

    public synchronized void pause() {
        if (!active || paused) {
            return;
        }

        paused = true;
        pausedAt = System.currentTimeMillis();
    }

    public synchronized void resume() {
        if (!paused) {
            return;
        }

        // Adds the length of the pause so elapsed time leaves it out; for example, started at 0,
        // paused at 400 and resumed at 1000 adds 600 to pausedMillis.
        pausedMillis += System.currentTimeMillis() - pausedAt;
        paused = false;
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized long getMillisecondsElapsed() {
        if (!active) {
            return 0;
        }

        // While paused the clock stays frozen at the moment of the pause, so elapsed time does not
        // grow until resume.
        var end = paused ? pausedAt : System.currentTimeMillis();
        return end - startedAt - pausedMillis;
    }

    public synchronized long getMillisecondsLeft() {
        if (!active) {
            // An unstarted count down reports unlimited time left.
            return Long.MAX_VALUE;
        }

        // Clamped at zero, so an overrun never shows as negative; for example, a 5000 ms timeout
        // with 6200 ms elapsed gives 0.
        return Math.max(0, timeoutMillis - getMillisecondsElapsed());
    }

    public synchronized boolean countDown() {
        if (!active || paused) {
            return true;
        }

        return getMillisecondsElapsed() < timeoutMillis;
    }
}
