package io.miraria.app.util;

import java.io.IOException;
import java.io.InputStream;

public final class FixedSizeInputStream extends InputStream {

    private final InputStream in;
    private long left;

    public FixedSizeInputStream(InputStream in, long size) {
        this.in = in;
        this.left = size;
    }

    @Override
    public int read() throws IOException {
        if (left <= 0) {
            return -1;
        }
        var b = in.read();
        if (b != -1) {
            left--;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (left <= 0) {
            return -1;
        }
        var r = in.read(b, off, (int) Math.min(len, left));
        if (r > 0) {
            left -= r;
        }
        return r;
    }
}
