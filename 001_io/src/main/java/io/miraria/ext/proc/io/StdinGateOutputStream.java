package io.miraria.ext.proc.io;

import io.miraria.app.util.ThreadHelper;
import io.miraria.ext.proc.ChainedCommandControl;

import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Forwards bytes to the parent command's stdin only while the active command, and the last command
 * when one is set, are ready and still alive. Otherwise it drops them silently.
 */
public final class StdinGateOutputStream extends FilterOutputStream {

    private final ChainedCommandControl control;

    /**
     * delayed makes the 10 ms pause happen once per instance. bytesWritten counts only the bytes
     * actually forwarded.
     */
    private boolean delayed;
    private int bytesWritten;

    public StdinGateOutputStream(ChainedCommandControl control) {
        super(control.getParent().getStdin());
        this.control = control;
    }

    @Override
    public void write(int b) throws IOException {
        // Wait until both sides are ready, dropping the byte if either is gone
        while (!control.getActive().isReady() || (control.getLast() != null && !control.getLast().isReady())) {
            // Polls every 5 ms and returns early once waiting cannot succeed. This happens if
            // control stops running, the active command finishes, or the last command is missing
            // or finished.
            if (!control.isRunning(false)) {
                return;
            }

            if (control.getActive().isFinished()) {
                return;
            }

            if (control.getLast() == null || control.getLast().isFinished()) {
                return;
            }

            ThreadHelper.sleep(5);
        }

        if (!delayed) {
            delayed = true;
            // Short pause before the first write
            ThreadHelper.sleep(10);
        }

        // State is checked again after the pauses, because a command may have started closing or
        // finished during the sleep.
        if (!control.isRunning(false)
                || control.getActive().isClosing()
                || control.getActive().isFinished()
                || control.getLast() == null
                || control.getLast().isFinished()) {
            return;
        }

        super.write(b);
        bytesWritten++;
    }
}
