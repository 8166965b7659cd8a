package io.miraria.app.platform;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

/**
 * Keeps UI work on the JavaFX application thread.
 */
public final class PlatformThread {

    private PlatformThread() {}

    /**
     * Mirrors an observable value that may be changed from any thread into a value
     * that only changes on the platform thread, so that it can be bound to nodes.
     */
    public static <T> ObservableValue<T> sync(ObservableValue<T> observable) {
        // The source is the bean of the synced property, so that a binding that only the caller made (type.isNull())
        // lives as long as the property that follows it
        var prop = new SimpleObjectProperty<T>(observable, "synced", observable.getValue());
        observable.addListener((c, o, n) -> {
            runLaterIfNeeded(() -> prop.set(n));
        });
        return prop;
    }

    /**
     * Starts the JavaFX toolkit if it is not running, for a dialog shown before any window.
     */
    public static void startToolkit() {
        var started = new CountDownLatch(1);
        try {
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyRunning) {
            started.countDown();
        }
        Platform.setImplicitExit(false);
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isPlatformThread() {
        try {
            return Platform.isFxApplicationThread();
        } catch (Throwable t) {
            return false;
        }
    }

    public static void runLaterIfNeeded(Runnable r) {
        if (isPlatformThread()) {
            r.run();
            return;
        }

        try {
            Platform.runLater(r);
        } catch (IllegalStateException ex) {
            // The toolkit is not running, there is no other thread to hand this to
            r.run();
        }
    }

    public static void runLaterIfNeededBlocking(Runnable r) {
        if (isPlatformThread()) {
            r.run();
            return;
        }

        var latch = new CountDownLatch(1);
        var failure = new AtomicReference<Throwable>();
        Runnable wrapped = () -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure.set(t);
            } finally {
                latch.countDown();
            }
        };
        try {
            Platform.runLater(wrapped);
        } catch (IllegalStateException ex) {
            wrapped.run();
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }

        var t = failure.get();
        if (t instanceof RuntimeException re) {
            throw re;
        }
        if (t instanceof Error err) {
            throw err;
        }
        if (t != null) {
            throw new RuntimeException(t);
        }
    }
}
