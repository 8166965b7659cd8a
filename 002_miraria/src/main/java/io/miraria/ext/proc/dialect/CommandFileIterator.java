/*
 * Turns a running command's stdout into a stream of FileEntry values: a background thread reads
 * lines, converts them and hands each result to the consumer through a one-entry slot. The
 * semaphore slotFree lets the reader fill `current` only after the consumer has taken the last
 * value, and entryReady tells the consumer that a value, or the end, is ready. At the end
 * `current` is null, so hasNext reports false. close and the reader thread share readLock, so the
 * reader is never closed in the middle of a readLine.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.fs.FileEntry;
import io.miraria.app.process.CommandControl;
import io.miraria.app.util.ThreadHelper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.concurrent.Semaphore;
import java.util.function.Function;

import lombok.SneakyThrows;

@SuppressWarnings("UnusedVariable")
public final class CommandFileIterator implements Closeable, AutoCloseable, Iterator {

    private final CommandControl control;
    private final BufferedReader reader;
    /**
     * A permit here means `current` holds an untaken entry, or the reader has finished and
     * `current` is null.
     */
    private final Semaphore entryReady = new Semaphore(0);
    /**
     * It starts with one permit so the first entry can be stored at once; nextEntry hands the
     * permit back.
     */
    private final Semaphore slotFree = new Semaphore(1);
    private final Semaphore readLock;
    private boolean done;
    private FileEntry current;

    public CommandFileIterator(CommandControl control, Function<String, FileEntry> lineConverter, int skipLines)
            throws Exception {
        this.readLock = new Semaphore(1);
        this.control = control;
        this.reader = new BufferedReader(
                new InputStreamReader(control.startExternalStdout(), control.getCharset()));
        ThreadHelper.runFailableAsync(() -> {
            // The first skipLines lines are discarded without being passed to the converter.
            for (int i = 0; i < skipLines; i++) {
                reader.readLine();
            }

            try {
                while (true) {
                    readLock.acquire();
                    if (done) {
                        readLock.release();
                        break;
                    }

                    String line;
                    try {
                        line = reader.readLine();
                    } finally {
                        readLock.release();
                    }
                    // At end of output it waits until the consumer has taken the last entry, then
                    // clears the slot so hasNext returns false.
                    if (line == null) {
                        slotFree.acquire();
                        current = null;
                        break;
                    }

                    var entry = lineConverter.apply(line);
                    // Lines the converter maps to null are skipped without using the slot.
                    if (entry == null) {
                        continue;
                    }

                    slotFree.acquire();
                    current = entry;
                    entryReady.release();
                }
            } catch (InterruptedException ignored) {
            } catch (Exception ex) {
                // On a read or conversion failure it clears the slot and drains the rest of stdout
                // before rethrowing.
                slotFree.acquire();
                current = null;
                reader.transferTo(Writer.nullWriter());
                throw ex;
            } finally {
                // The finally block releases entryReady even after a failure, so a consumer
                // blocked in hasNext always wakes and sees the null slot.
                done = true;
                entryReady.release();
            }
        });
    }

    @SneakyThrows
    @Override
    public boolean hasNext() {
        // It blocks until an entry or the end is signalled, then returns the permit so that
        // nextEntry can still take it.
        entryReady.acquire();
        var val = current != null;
        entryReady.release();
        return val;
    }

    @SneakyThrows
    public FileEntry nextEntry() {
        entryReady.acquire();
        var e = current;
        // Freeing the slot lets the reader thread store the next converted entry.
        slotFree.release();
        return e;
    }

    @SneakyThrows
    @Override
    public void close() {
        readLock.acquire();
        // If we don't exit as expected, still handle it gracefully
        if (!done && control.isRunning(true)) {
            reader.transferTo(Writer.nullWriter());
        }
        reader.close();
        done = true;
        readLock.release();
    }

    @Override
    public Object next() {
        return nextEntry();
    }
}
