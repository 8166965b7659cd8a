/*
 * Reads private JDK fields by reflection to report two things about a wrapped BufferedInputStream:
 * whether read-ahead bytes are still waiting in its buffer, and whether the FileInputStream
 * beneath it has been closed. The Field handles are looked up once when the class loads and are
 * shared by every instance.
 */
package io.miraria.ext.proc.io;

import io.miraria.app.process.LocalProcessInputStream;

import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

public final class ReflectiveBufferedInputStream extends LocalProcessInputStream {

    private static final Field bufferCount;
    private static final Field bufferPos;
    private static final Field filterIn;
    private static final Field fileClosed;

    static {
        try {
            bufferCount = BufferedInputStream.class.getDeclaredField("count");
            bufferCount.setAccessible(true);

            bufferPos = BufferedInputStream.class.getDeclaredField("pos");
            bufferPos.setAccessible(true);

            filterIn = FilterInputStream.class.getDeclaredField("in");
            filterIn.setAccessible(true);

            fileClosed = FileInputStream.class.getDeclaredField("closed");
            fileClosed.setAccessible(true);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    public ReflectiveBufferedInputStream(InputStream in) {
        super(in);
    }

    @Override
    @SneakyThrows
    public boolean bufferedAvailable() {
        // count marks the end of the valid buffered data and pos marks the next byte to hand out,
        // so count 10 and pos 4 leaves six bytes readable without touching the underlying stream.
        if (bufferCount.getInt(in) > bufferPos.getInt(in)) {
            return true;
        }
        return false;
    }

    @Override
    @SneakyThrows
    public boolean isClosed() {
        // Any other wrapper shape counts as closed.
        if (!(in instanceof BufferedInputStream buffered)) {
            return true;
        }

        var var = filterIn.get(buffered);
        if (!(var instanceof FileInputStream incoming)) {
            return true;
        }

        return fileClosed.getBoolean(incoming);
    }
}
