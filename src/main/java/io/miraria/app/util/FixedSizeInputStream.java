/*
 * Wraps a stream so that at most size bytes can be read from it, then reports end of stream
 * without reading further from the wrapped stream; a negative size means no limit. Closing it
 * closes the wrapped stream.
 */
package io.miraria.app.util;

import java.io.IOException;
import java.io.InputStream;

public class FixedSizeInputStream extends InputStream {

    private final InputStream in;
    private final long size;
    private long count;

    public FixedSizeInputStream(InputStream in, long size) {
        this.in = in;
        this.size = size;
    }

    private long remaining() {
        return size < 0 ? Long.MAX_VALUE : size - count;
    }

    @Override
    public int read() throws IOException {
        if (remaining() <= 0) {
            return -1;
        }

        var read = in.read();
        if (read != -1) {
            count++;
        }
        return read;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        var remaining = remaining();
        if (len == 0) {
            return 0;
        }
        if (remaining <= 0) {
            return -1;
        }

        // Each read is capped by the bytes left. For example, with size 1000 and 900 bytes already
        // read, a 512-byte request asks the wrapped stream for only 100.
        var read = in.read(b, off, (int) Math.min(len, remaining));
        if (read > 0) {
            count += read;
        }
        return read;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(in.available(), remaining());
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
