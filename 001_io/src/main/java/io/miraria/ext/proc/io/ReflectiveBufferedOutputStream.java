/*
 * Reports whether a wrapped BufferedOutputStream's underlying FileOutputStream has been closed. It
 * reaches FilterOutputStream.out and FileOutputStream.closed by reflection, and the handles are
 * resolved once when the class loads.
 */
package io.miraria.ext.proc.io;

import io.miraria.app.process.LocalProcessOutputStream;

import lombok.SneakyThrows;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

public final class ReflectiveBufferedOutputStream extends LocalProcessOutputStream {

    private static final Field filterOut;
    private static final Field fileClosed;

    static {
        try {
            filterOut = FilterOutputStream.class.getDeclaredField("out");
            filterOut.setAccessible(true);

            fileClosed = FileOutputStream.class.getDeclaredField("closed");
            fileClosed.setAccessible(true);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    public ReflectiveBufferedOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    @SneakyThrows
    public boolean isClosed() {
        // Anything that is not a BufferedOutputStream over a FileOutputStream counts as closed, so
        // callers treat unknown shapes as finished.
        if (!(out instanceof BufferedOutputStream buffered)) {
            return true;
        }

        // This is the inner stream the buffer writes to, not the buffer itself.
        var var = filterOut.get(buffered);
        if (!(var instanceof FileOutputStream incoming)) {
            return true;
        }

        return fileClosed.getBoolean(incoming);
    }
}
