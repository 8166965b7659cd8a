/*
 * Replaces the input with a Commons IO UnsynchronizedBufferedInputStream with a 1024-byte buffer.
 * If the input is a JDK BufferedInputStream, it is first unwrapped to its inner stream. The class
 * reads that buffer's private pos and count fields, and the inner FileInputStream's closed flag,
 * through Field handles resolved once at class load. bufferedAvailable and isClosed both depend on
 * the constructor having installed exactly that buffer type as in.
 */
package io.miraria.ext.proc.io;

import io.miraria.app.process.LocalProcessInputStream;

import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.apache.commons.io.input.UnsynchronizedBufferedInputStream;
import org.apache.commons.io.input.UnsynchronizedFilterInputStream;

public final class UnsynchronizedReflectiveInputStream extends LocalProcessInputStream {

    private static final Field filterIn;
    private static final Field bufferCount;
    private static final Field bufferPos;
    private static final Field fileClosed;
    private static final Field inputStream;

    static {
        try {
            // This reads the JDK wrapper's inner stream, which the constructor uses for
            // unwrapping.
            filterIn = FilterInputStream.class.getDeclaredField("in");
            filterIn.setAccessible(true);

            bufferCount = UnsynchronizedBufferedInputStream.class.getDeclaredField("count");
            bufferCount.setAccessible(true);

            bufferPos = UnsynchronizedBufferedInputStream.class.getDeclaredField("pos");
            bufferPos.setAccessible(true);

            fileClosed = FileInputStream.class.getDeclaredField("closed");
            fileClosed.setAccessible(true);

            // Commons IO keeps its wrapped stream in inputStream, not in FilterInputStream.in, so
            // a separate handle is needed.
            inputStream = UnsynchronizedFilterInputStream.class.getDeclaredField("inputStream");
            inputStream.setAccessible(true);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    public UnsynchronizedReflectiveInputStream(InputStream in) throws IOException, IllegalAccessException {
        super(new UnsynchronizedBufferedInputStream.Builder()
                .setInputStream(in instanceof BufferedInputStream buffered ? (InputStream) filterIn.get(buffered) : in)
                .setBufferSize(1024)
                .get());
    }

    @Override
    @SneakyThrows
    public boolean bufferedAvailable() {
        // Here count and pos belong to the Commons IO buffer. For example, count 512 and pos 500
        // means twelve bytes are already buffered.
        if (bufferCount.getInt(in) > bufferPos.getInt(in)) {
            return true;
        }
        return false;
    }

    @Override
    @SneakyThrows
    public boolean isClosed() {
        // If in is not the expected buffer, or its source is not a FileInputStream, the stream is
        // reported as closed.
        if (!(in instanceof UnsynchronizedBufferedInputStream buffered)) {
            return true;
        }

        var var = inputStream.get(buffered);
        if (!(var instanceof FileInputStream incoming)) {
            return true;
        }

        return fileClosed.getBoolean(incoming);
    }
}
