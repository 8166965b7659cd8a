/*
 * Buffers writes up to a fixed size and then pushes them to the wrapped stream. A single write of
 * at least bufferSize bytes bypasses the buffer.
 */
package io.miraria.ext.proc.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import lombok.NonNull;

public final class SizedBufferOutputStream extends FilterOutputStream {

    private final int bufferSize;

    /**
     * Pending bytes live in buf[0, count). flushBuffer empties it by writing them out and
     * resetting count to 0.
     */
    protected byte[] buf;

    protected int count;

    public SizedBufferOutputStream(OutputStream out, int bufferSize) {
        super(out);
        this.buf = new byte[bufferSize];
        this.bufferSize = bufferSize;
    }

    public OutputStream getOut() {
        return out;
    }

    private void flushBuffer() throws IOException {
        if (count > 0) {
            out.write(buf, 0, count);
            count = 0;
        }
    }

    private void ensureCapacity(int arrayLen) {
        // The extra 1 leaves room beyond the incoming bytes. A sum that overflows int turns
        // negative and is clamped to Integer.MAX_VALUE.
        int minCapacity = count + arrayLen + 1;
        if (minCapacity < 0) {
            minCapacity = Integer.MAX_VALUE;
        }
        int currentCapacity = buf.length;
        // buf grows only while it is shorter than bufferSize, and never past bufferSize.
        if (minCapacity > currentCapacity && currentCapacity < bufferSize) {
            int newSize = Math.min(minCapacity, bufferSize);
            buf = Arrays.copyOf(buf, newSize);
        }
    }

    public final void write(@NonNull byte[] b, int off, int len) throws IOException {
        // Pending bytes are flushed first, so output keeps its order before the large array goes
        // straight through.
        if (len >= bufferSize) {
            flushBuffer();
            out.write(b, off, len);
            return;
        }
        ensureCapacity(len);
        // With bufferSize 1024, count 1000 and len 100, only 24 bytes are free, so the 1000 bytes
        // are flushed and the new 100 start at 0.
        if (len > buf.length - count) {
            flushBuffer();
        }
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    public final void flush() throws IOException {
        // Buffered bytes must reach out before out.flush, or they would stay behind.
        flushBuffer();
        out.flush();
    }

    public final void write(int b) throws IOException {
        ensureCapacity(1);
        if (this.count >= this.buf.length) {
            flushBuffer();
        }
        this.buf[this.count++] = (byte)b;
    }
}
