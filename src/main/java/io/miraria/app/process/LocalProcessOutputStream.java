package io.miraria.app.process;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The stdin stream of a local process, able to tell whether the underlying stream has been closed.
 */
public abstract class LocalProcessOutputStream extends FilterOutputStream {

    protected LocalProcessOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public abstract boolean isClosed();
}
