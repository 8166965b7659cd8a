/*
 * A ReentrantLock whose unlock silently returns when the calling thread does not hold it, instead
 * of throwing IllegalMonitorStateException.
 */
package io.miraria.ext.proc;

import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

final class SafeLock extends ReentrantLock {

    private LocalShellControl shell;

    SafeLock(LocalShellControl shell) {
        this.shell = Objects.requireNonNull(shell);
    }

    @Override
    public void lock() {
        super.lock();
    }

    @Override
    public void unlock() {
        if (!super.isHeldByCurrentThread()) {
            return;
        }

        super.unlock();
    }
}
