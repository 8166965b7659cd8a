package io.miraria.app.process;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The stdout or stderr stream of a local process, able to tell whether data is already buffered
 * and whether the underlying stream has been closed.
 */
public abstract class LocalProcessInputStream extends FilterInputStream {

    protected LocalProcessInputStream(InputStream in) {
        super(in);
    }

    public abstract boolean bufferedAvailable();

    public abstract boolean isClosed();
}
