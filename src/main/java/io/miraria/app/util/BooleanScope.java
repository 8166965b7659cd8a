/*
 * Uses a BooleanProperty as a busy flag. It either guards a task so that overlapping calls are
 * skipped, or sets the flag for a try-with-resources block through start and close.
 */
package io.miraria.app.util;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.core.FailableRunnable;

import javafx.beans.property.BooleanProperty;

public class BooleanScope implements AutoCloseable {

    private final BooleanProperty prop;

    public BooleanScope(BooleanProperty prop) {
        this.prop = prop;
    }

    public static void executeExclusive(BooleanProperty prop, FailableRunnable<Throwable> r) {
        // The test and the set happen under the property's lock, so of two concurrent callers only
        // one sees false and runs; the other returns at once. The flag is cleared in finally, and
        // errors are reported rather than rethrown.
        synchronized (prop) {
            if (prop.get()) {
                return;
            }
            prop.set(true);
        }

        try {
            r.run();
        } catch (Throwable t) {
            ErrorEventFactory.fromThrowable(t).handle();
        } finally {
            prop.set(false);
        }
    }

    public BooleanScope start() {
        prop.set(true);
        return this;
    }

    @Override
    public void close() {
        prop.set(false);
    }
}
